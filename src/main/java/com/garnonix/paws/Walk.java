package com.garnonix.paws;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Walk {
	int[][] stepPositions;
	boolean walking=false;
	
	public List<WalkEvent> GetWalkEventList() {
		return walkEventList;
	}
	
	class WalkEvent{
		public double[] coordinates=new double[2];
		public double time=-1;
		public int paw=-1; //1 for left paw (draw it on left side of working line), 2 for right paw
		public double angle=0;
		public double fadeOutTime=2000;
		public double expiryTime;
		public boolean active=false;
		public boolean expired=false;
	}
	Random rndGen=new Random();
	int lastPaw=-1;
	/**
	 * Events from every generated walk pile up here. lastEventTime, lastPaw and steps also carry
	 * over, so a new walk continues the previous timeline and paw alternation.
	 */
	List<WalkEvent> walkEventList=new ArrayList<WalkEvent>();
	int steps=0;
	int stepDistance=70;
	int stepIntervalTime=1000;
	int pauseIntervalTime=2000;
	int stepTimeToExpire=3500;
	int pawDistanceFromWorkingLine=20; //used to determine perpendicular line to working line onto which the two paws are printed
	int pawPrintIconWidth=40;
	double lastEventTime=0; //time of the last event
	int[]  lastFinishCoordinates=new int[2]; //where the last generated walk finished, so walks can connect with each other
	int canvasWidth;
	int canvasHeight;
	
	/**
	 * Height comes before width. A stride of 0 never moves the position, so pawWidth must keep
	 * stepDistance (pawWidth-5..pawWidth+4) positive.
	 */
	Walk(int cHeight, int cWidth, int pawWidth){
		canvasHeight=cHeight;
		canvasWidth=cWidth;
		pawPrintIconWidth=pawWidth;
		stepDistance=pawWidth*1+rndGen.nextInt(10)-5; //stepDistance represents length of stride 
		// pawPrintIconWidth was just set to pawWidth, so this is 0 and paws sit pawWidth/2 from
		// the line.
		pawDistanceFromWorkingLine=pawPrintIconWidth/2-pawWidth/2;
		while(stepIntervalTime>900) stepIntervalTime=(int)(rndGen.nextFloat()*1000+400);
		// 1500..3499 ms.
		stepTimeToExpire=rndGen.nextInt(2000)+1500;
	}
	
	/**
	 * Right and bottom walls sit exactly at canvasWidth/canvasHeight. Both sizes must be positive
	 * or nextInt throws.
	 */
	private int[] GenStartCoordinates(){
		int[] startCoordinates=new int[2];
		int startingWall = rndGen.nextInt(4);
		switch(startingWall){
		case 0: 
			startCoordinates[0]=0;
			startCoordinates[1]=rndGen.nextInt(canvasHeight);
			break; //left wall
		case 1: 
			startCoordinates[0]=rndGen.nextInt(canvasWidth);
			startCoordinates[1]=0;
			break; //top wall
		case 2: 
			startCoordinates[0]=canvasWidth;
			startCoordinates[1]=rndGen.nextInt(canvasHeight);break; //right wall
		case 3:
			startCoordinates[0]=rndGen.nextInt(canvasWidth);
			startCoordinates[1]=canvasHeight;break; //bottom wall
		}
		return startCoordinates;
	}
	
	/**
	 * Halved bounds passed to nextInt need width and height of at least 2.
	 */
	private int[] GenFinishCoordinates(int[] startCoordinates){
		int[] finishCoordinates=new int[2];
		if(startCoordinates[0]!=0 && startCoordinates[1]!=0 && startCoordinates[0]!=canvasWidth  && startCoordinates[1]!=canvasHeight){ //if its not along any walls, set target to any wall
			int endingWall =  rndGen.nextInt(4); //to select finish wall
			switch(endingWall){
			case 0: finishCoordinates[0]=0;finishCoordinates[1]=rndGen.nextInt(canvasHeight);break; //left wall
			case 1: finishCoordinates[0]=rndGen.nextInt(canvasWidth);finishCoordinates[1]=0;break; //top wall
			case 2: finishCoordinates[0]=canvasWidth;finishCoordinates[1]=rndGen.nextInt(canvasHeight);break; //right wall
			case 3: finishCoordinates[0]=rndGen.nextInt(canvasWidth);finishCoordinates[1]=canvasHeight;break; //bottom wall
			}
		}else{ //starting on a wall, so finish on a different one
			// Later checks win, so corners count as top, right or bottom before left. For example,
			// (0,0) is top and (canvasWidth,canvasHeight) is bottom.
			int startWall=0;
			if(startCoordinates[1]==0) startWall=1;
			if(startCoordinates[0]==canvasWidth) startWall=2;
			if(startCoordinates[1]==canvasHeight) startWall=3;
			int tmpWall=rndGen.nextInt(2);
			switch(startWall){
			case 0: //starting from left wall. Gotta exclude it. Possibilities:
					//we go either top/bottom (right half) or right
					if(tmpWall==0) //we go to top or bottom wall
						if(startCoordinates[1]>canvasHeight/2 ){ //starting in the lower half of wall
							finishCoordinates[0]=rndGen.nextInt(canvasWidth/2)+canvasWidth/2;
							finishCoordinates[1]=0; //top wall
							break;
					    }else{
					    	finishCoordinates[0]=rndGen.nextInt(canvasWidth/2)+canvasWidth/2;
							finishCoordinates[1]=canvasHeight; //bottom wall
							break;
					    }
					else{ //we go to the right wall
						finishCoordinates[0]=canvasWidth; //right wall
						finishCoordinates[1] = rndGen.nextInt(canvasHeight);
					}break;
			case 1: //we start from top wall. So we go to left/right wall (lower half) or bottom wall, possibilities:
					if(tmpWall==0) //left/right
						//set wall, either left or right
						if(startCoordinates[0]>canvasWidth/2 ){ //starting in the right half of wall
							finishCoordinates[0]=0; //left wall
							finishCoordinates[1]=rndGen.nextInt(canvasHeight/2)+canvasHeight/2;
					    }else{
					    	finishCoordinates[0]=canvasWidth; //right wall
							finishCoordinates[1] = rndGen.nextInt(canvasHeight/2)+canvasHeight/2;
					    }
					else{ //bottom, anywhere
						finishCoordinates[0]=rndGen.nextInt(canvasWidth); 
						finishCoordinates[1]=canvasHeight; //bottom wall
					}
					break;
			case 2://we start at right wall so we go to top/bottom (left half) or left
					if(tmpWall==0) //top/bottom
						if(startCoordinates[1]>canvasHeight/2 ){ //starting in the lower half of wall
							finishCoordinates[0]=rndGen.nextInt(canvasWidth/2);
							finishCoordinates[1]=0; //top wall
					    }else{
					    	finishCoordinates[0]=rndGen.nextInt(canvasWidth/2);
							finishCoordinates[1]=canvasHeight; //bottom wall
					    }
					else{ //we go to the left wall
						finishCoordinates[0]=0; 
						finishCoordinates[1] = rndGen.nextInt(canvasHeight);
					}break;
			case 3: //from bottom wall, we go to left/right (upper half) or top
				if(tmpWall==0) //left/right
					if(startCoordinates[0]>canvasWidth/2 ){ //starting in the right half of wall
						finishCoordinates[0]=0; //left wall
						finishCoordinates[1]=rndGen.nextInt(canvasHeight/2);
				    }else{
				    	finishCoordinates[0]=canvasWidth; //right wall
						finishCoordinates[1] = rndGen.nextInt(canvasHeight/2);
				    }
				else{ //top...
					finishCoordinates[0]=rndGen.nextInt(canvasWidth); 
					finishCoordinates[1]=0; //top wall
				}
				break;
			}
		}
		return finishCoordinates;
	}
	
	public void GenerateWalk(){
		GenerateWalk(true);
	}
	
	/**
	 * Does nothing until the canvas has a size.
	 */
	public void GenerateWalk(boolean turns){
		if(canvasWidth<=0 || canvasHeight<=0)
			return;
		int startCoordinates[]=GenStartCoordinates();
		int finishCoordinates[]=GenFinishCoordinates(startCoordinates);
		generateCoordinates(startCoordinates, finishCoordinates,canvasWidth,canvasHeight, turns);
	}
	
	public void GenerateWalk(int[] startingCoordinates){
		GenerateWalk(startingCoordinates, true);
	}
	
	/**
	 * The given array becomes the working position and is advanced in place.
	 */
	public void GenerateWalk(int[] startingCoordinates, boolean turns){
		int startCoordinates[]=startingCoordinates;
		int finishCoordinates[]=GenFinishCoordinates(startCoordinates);
		generateCoordinates(startCoordinates, finishCoordinates,canvasWidth,canvasHeight, turns);
	}
	
	
	private List<WalkEvent> generateCoordinates(int startingCoordinates[], int finishCoordinates[], int canvasWidth, int canvasHeight, boolean turns) {
		int []workingPosition=startingCoordinates;
		double angle;
		float xRatio, yRatio; //ratio between coordinates such that the hypotenue constant
		
		float rise, run;
		rise=startingCoordinates[1]-finishCoordinates[1];
		run=finishCoordinates[0]-startingCoordinates[0];
		
		//we need hyp to compensate for the gradient
		float hyp = (float)Math.sqrt( Math.pow(Math.abs(rise), 2) + Math.pow(Math.abs(run), 2));
		// Unit direction vector. rise is positive upward because it subtracts finish y from start
		// y.
		xRatio=run/hyp;
		yRatio=rise/hyp;
		//step from the start towards the finish until the working position leaves the canvas
		while(isWorkingPositionInCanvas(workingPosition, canvasWidth, canvasHeight)){
			WalkEvent tmpEvent=new WalkEvent();
			//Decide if we take a pause and turn
			if(steps>3 && rndGen.nextInt(20)==1 && turns){
				//generate a new finishCoordinates, and new angle, so we dont have to start from initial coordinates
				finishCoordinates=GenFinishCoordinates(startingCoordinates);//startingCoordinates is the same array as workingPosition
				//we need a new vector
				rise=startingCoordinates[1]-finishCoordinates[1];
				run=finishCoordinates[0]-startingCoordinates[0];
				
				//we need hyp to compensate for the gradient
				hyp = (float)Math.sqrt( Math.pow(Math.abs(rise), 2) + Math.pow(Math.abs(run), 2));
				xRatio=run/hyp;
				yRatio=rise/hyp;
				//create a "pause"
				tmpEvent.paw=-1;
				// Waits 2000..6999 ms. lastEventTime takes this value, so the next step lands
				// after the pause.
				tmpEvent.time=lastEventTime+ rndGen.nextInt(5000)+pauseIntervalTime;
				tmpEvent.expiryTime=lastEventTime+stepIntervalTime+stepTimeToExpire;
				lastEventTime=tmpEvent.time;
				walkEventList.add(tmpEvent);
				tmpEvent=new WalkEvent(); //the step after the pause is an event of its own
				steps=0; //although its gonna be incremented later anyway
			}
			angle=Math.atan2(rise,run);
			//angle is from -pi to pi, need to change that to 0-2pi
			angle= (angle<0) ? angle+2 *Math.PI : angle;
			// Degrees counterclockwise from right, then shifted so up is 0. Moving right gives
			// 0-90+360 = 270; moving left gives 90.
			tmpEvent.angle=angle/(2*Math.PI)*360;
			//we want 0 to be vertical up not right
			tmpEvent.angle-=90;// so tmpEvent.angle=90 tmpEvent.angle will equal 0
			//normalise like this
			tmpEvent.angle = (tmpEvent.angle<0) ? tmpEvent.angle+360: tmpEvent.angle;
			
			// Compound assignment casts back to int, so each step moves whole pixels and the
			// fraction is dropped.
			workingPosition[0]+=stepDistance*xRatio;
			workingPosition[1]-=stepDistance*yRatio; //screen y axis points down
			
			//Every time a step occurs, select the opposite paw and add an event to a list with a certain time limit
			if(lastPaw==-1){ //to randomise the first paw
				tmpEvent.paw=rndGen.nextInt(2)+1;
				lastPaw=tmpEvent.paw;
			}else{
				if(lastPaw==1){
					tmpEvent.paw=2;
					lastPaw=2;
				}else{
					tmpEvent.paw=1;
					lastPaw=1;
				}
			}
			
			// (yRatio, xRatio) is the screen-space perpendicular to the right of travel. Moving up
			// (xRatio 0, yRatio 1) puts paw 2 at +x.
			if(tmpEvent.paw==2){//2 means draw to the right of the working line
					tmpEvent.coordinates[0]=workingPosition[0]+(pawDistanceFromWorkingLine+pawPrintIconWidth/2)*yRatio; //upside down since tmpEvent.coordinates(0,0 is top left)
					tmpEvent.coordinates[1]=workingPosition[1]+(pawDistanceFromWorkingLine+pawPrintIconWidth/2)*xRatio;
			}else{
					tmpEvent.coordinates[0]=workingPosition[0]-(pawDistanceFromWorkingLine+pawPrintIconWidth/2)*yRatio; //left paw upside down
					tmpEvent.coordinates[1]=workingPosition[1]-(pawDistanceFromWorkingLine+pawPrintIconWidth/2)*xRatio;
			}
			// Steps fall stepIntervalTime ±100 ms apart. With that interval at least 400 ms, times
			// keep rising, which GetCurrentCoordinates relies on. Expiry trails by
			// stepTimeToExpire ±250 ms.
			tmpEvent.time=lastEventTime+stepIntervalTime+rndGen.nextFloat()*200-100;
			tmpEvent.expiryTime=lastEventTime+stepIntervalTime+stepTimeToExpire+rndGen.nextFloat()*500-250;
			lastEventTime=tmpEvent.time;
			walkEventList.add(tmpEvent);
			steps++;
		}
		
		//saving so it can be remembered where the last walk finished
		lastFinishCoordinates[0]=finishCoordinates[0];
		lastFinishCoordinates[1]=finishCoordinates[1];
		
		return walkEventList;
	}

	/**
	 * Edges are inclusive, so a start exactly on a wall counts as inside.
	 */
	boolean isWorkingPositionInCanvas(int []workingPosition, int canvasWidth, int canvasHeight){
		return (workingPosition[0]>=0 && workingPosition[0]<= canvasWidth &&
				workingPosition[1]>=0 && workingPosition[1]<= canvasHeight);
	}
	
	public int[] GetLastFinishCoordinates(){
		// Returns a copy, so changes by callers leave the saved point untouched.
		return new int[]{lastFinishCoordinates[0], lastFinishCoordinates[1]};
	}
	
	/**
	 * walkStartTime must come from SystemClock.elapsedRealtime. Returns the latest step already
	 * passed, or (0,0) before the first.
	 */
	public int[] GetCurrentCoordinates(long walkStartTime){
		long currentTime=SystemClock.elapsedRealtime();
		int[] coordinatesToReturn=new int[2];
		
		//search for last event before the current time. The events are arranged chronologically
		for(int i=0; i<walkEventList.size(); i++){
			long eventTime=walkStartTime+(long)walkEventList.get(i).time;
			if(eventTime<currentTime){
				coordinatesToReturn[0]=(int) walkEventList.get(i).coordinates[0]; //coordinates of the latest step that has already happened
				coordinatesToReturn[1]=(int) walkEventList.get(i).coordinates[1];
			}
		}
		return coordinatesToReturn;
	}

	//a segment of a walk, with its direction and finish point
	class Vector{
		public int []finishCoordinates;
		
		public double angle;
		public double rise, run;
		public double xRatio, yRatio; //ratio between coordinates such that the hypotenue constant
	}
}
