/*
 * Loads the pet dialogue content from XML resources into ContentObject records, sorted into lists
 * by family, and then hands out content by matching each object's condition strings against the
 * caller's current conditions. The constructor parses every resource file in a fixed order.
 * ParseContentResourceFile walks each file as a small state machine: family and context tags set
 * running state, and a ParseContext value decides where each Item, Id or Copy value goes.
 * ServeEvent picks one random matching object from a family. FinaliseEligibleChildren narrows an
 * object's ObjectReference links to child objects that pass their conditions and the Override and
 * Once flags, and shuffles them unless the parent carries "!Random".
 */
package com.garnonix.paws;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds every parsed ContentObject plus per-family views of the same instances; it must be built
 * through the constructor, since the lists are created there before parsing fills them.
 */
public class ContentServer implements Serializable{

	public final String tag = "Content Server";

	/**
	 * Every top-level Item from every file, in load order; LoadContentObjectById searches this
	 * list, so the same objects also appear in exactly one family list unless their family is
	 * None.
	 */
	List<ContentObject> allContent;
	List<ContentObject> foodContent;
	List<ContentObject> relationshipContent;
    List<ContentObject> hygieneContent;
	List<ContentObject> randomContent;
	List<ContentObject> educationContent;
	/**
	 * Objects parsed under a Root tag; GetRootHumanPrompts takes its starting prompts from here.
	 */
	List<ContentObject> rootContent;
	
	/**
	 * Ids of stored top-level objects, each kept once even when several objects share an id.
	 */
	List<Integer> loadedContentObjectIds = new ArrayList<Integer>();
	
	/**
	 * Filled from masterConditionsRaw in the constructor; ParseCondition checks incoming condition
	 * text against it.
	 */
	public List<String> MasterConditions = new ArrayList<String>();
	Random rndGen;
	
	private String[] masterConditionsRaw = {"Mandatory","Stuffed","Full","NotHungry","Hungry","VeryHungry","Starving"};
    /**
     * The lists and the random generator are created before LoadContent, because the parser
     * appends straight into them. A parse or IO failure from any resource propagates out of the
     * constructor.
     */
    public ContentServer(Resources res) throws XmlPullParserException, IOException
    {
        allContent = new ArrayList<ContentObject>();
        rootContent = new ArrayList<ContentObject>();
        foodContent = new ArrayList<ContentObject>();
        relationshipContent = new ArrayList<ContentObject>();
        hygieneContent = new ArrayList<ContentObject>();
        randomContent = new ArrayList<ContentObject>();
        educationContent = new ArrayList<ContentObject>();
        rndGen = new Random();
        for(int i = 0; i < masterConditionsRaw.length; i++)
        {
            MasterConditions.add(masterConditionsRaw[i]);
        }

        LoadContent(res);
    }

    /**
     * Order matters: a Copy element is resolved through LoadContentObjectById against allContent
     * as it stands at that moment, so it can only reach objects from files parsed earlier or from
     * earlier in the same file. Root is parsed last, so its copies can reach all family content.
     * CheckReferencesExist runs only once every file is in.
     */
    private void LoadContent(Resources pRes) throws XmlPullParserException, IOException
    {
        ParseContentResourceFile(pRes, R.xml.food_petprompt);
        ParseContentResourceFile(pRes, R.xml.food_petresponse);
        ParseContentResourceFile(pRes, R.xml.food_humanprompt);
        ParseContentResourceFile(pRes, R.xml.food_humanresponse);

        ParseContentResourceFile(pRes, R.xml.relationship_petprompt);
        ParseContentResourceFile(pRes, R.xml.relationship_petresponse);
        ParseContentResourceFile(pRes, R.xml.relationship_humanresponse);

        ParseContentResourceFile(pRes, R.xml.hygiene_petprompt);
        ParseContentResourceFile(pRes, R.xml.hygiene_petresponse);
        ParseContentResourceFile(pRes, R.xml.hygiene_humanresponse);

        ParseContentResourceFile(pRes, R.xml.random_petprompt);
        ParseContentResourceFile(pRes, R.xml.random_petresponse);
        ParseContentResourceFile(pRes, R.xml.random_humanresponse);

        ParseContentResourceFile(pRes, R.xml.education_petprompt);
        ParseContentResourceFile(pRes, R.xml.education_petresponse);
        ParseContentResourceFile(pRes, R.xml.education_humanresponse);

        ParseContentResourceFile(pRes, R.xml.root);

        CheckReferencesExist();
    }

    /**
     * Builds a parent object with no id of its own, whose potential children are references to
     * each eligible root HumanPrompt, each carrying that prompt's conditions. The "!Random" flag
     * keeps the prompts in rootContent order, and FinaliseEligibleChildren then applies the OR
     * syntax, Override and Once rules against pHistory and fills the object's children.
     */
    public ContentObject GetNewRootContentObject(List<String> pConditions, List<Integer> pHistory)
    {
        ContentObject rootCO = new ContentObject();
        List<ContentObject> tmpCandidateChildren = GetRootHumanPrompts(pConditions);
        for(int i = 0; i < tmpCandidateChildren.size();i++)
        {
            ContentServer.ObjectReference tmpOR = new ContentServer.ObjectReference();
            tmpOR.SetId(tmpCandidateChildren.get(i).GetId());
            tmpOR.SetConditions(tmpCandidateChildren.get(i).GetConditions());
            rootCO.AddPotentialChild(tmpOR);
        }
        rootCO.AddFlag("!Random");
        return (FinaliseEligibleChildren(pConditions, rootCO, pHistory));
    }

    /**
     * A root object qualifies only if it is a HumanPrompt and every one of its conditions appears
     * in pConditions, so an object with no conditions always qualifies. Conditions are compared
     * literally here, with no "|" splitting. The returned objects are copies, not the stored
     * instances.
     */
    public List<ContentObject> GetRootHumanPrompts(List<String> pConditions)
    {
        List<ContentObject> tmpCandidates = new ArrayList<ContentObject>();
        for(int i = 0; i < rootContent.size();i++)
        {
            ContentObject tmpCO = new ContentObject(rootContent.get(i));
            if(tmpCO.context == ContentContext.HumanPrompt)
            {
                boolean isEligable = true;
                for(int j = 0; j < tmpCO.GetConditions().size();j++)
                {
                    if(!pConditions.contains(tmpCO.GetConditions().get(j)))
                        isEligable = false;
                }
                if(isEligable)
                    tmpCandidates.add(tmpCO);
            }

        }
        return tmpCandidates;
    }

    /**
     * Single pass over one XML resource. Family and context tags set running values that last
     * until another such tag replaces them. An Item in Parent state starts a new object, and the
     * closing Item in Parent state stores it. The first next() moves the parser past the document
     * start before the loop reads the event type.
     */
    private void ParseContentResourceFile(Resources pRes, int resId) throws XmlPullParserException, IOException
    {
        XmlResourceParser xrp = pRes.getXml(resId);
        xrp.next();

        int eventType = xrp.getEventType();
        ContentFamily currentFamily = ContentFamily.None;
        ContentContext currentContext = ContentContext.None;
        ParseContext parseContext = ParseContext.Parent;
        ContentObject tmpObject = new ContentObject();
        // Index into tmpObject's potential children of the child Item being filled; set by
        // AddPotentialChild and used by child Ids and child Conditions.
        int currentChildIndex = -1;
        while (eventType != XmlResourceParser.END_DOCUMENT)
        {
            if(eventType == XmlResourceParser.START_DOCUMENT)
            {
                //DO NOTHING
            }
            else if(eventType == XmlResourceParser.START_TAG)
            {
                String tagName = xrp.getName();
                if(tagName.equals("Food"))
                {
                    currentFamily = ContentFamily.Food;
                }
                if(tagName.equals("Root"))
                {
                    currentFamily = ContentFamily.Root;
                }
                if(tagName.equals("Relationship"))
                {
                    currentFamily = ContentFamily.Relationship;
                }
                if(tagName.equals("Hygiene"))
                {
                    currentFamily = ContentFamily.Hygiene;
                }
                if(tagName.equals("Random"))
                {
                    currentFamily = ContentFamily.Random;
                }
                if(tagName.equals("Education"))
                {
                    currentFamily = ContentFamily.Education;
                }
                if(tagName.equals("PetPrompt"))
                {
                    currentContext = ContentContext.PetPrompt;
                }
                if(tagName.equals("PetResponse"))
                {
                    currentContext = ContentContext.PetResponse;
                }
                if(tagName.equals("HumanPrompt"))
                {
                    currentContext = ContentContext.HumanPrompt;
                }
                if(tagName.equals("HumanResponse"))
                {
                    currentContext = ContentContext.HumanResponse;
                }
                if(tagName.equals("RootPrompt"))
                {
                    currentContext = ContentContext.RootPrompt;
                }
                // Inside Children, each Item creates a new potential child reference instead of a
                // new object.
                if(tagName.equals("Children"))
                {
                    parseContext = ParseContext.Child;
                }
                // Conditions directly under the parent go to the object; anywhere else they are
                // treated as belonging to the current child reference.
                if(tagName.equals("Conditions"))
                {
                    if(parseContext == ParseContext.Parent)
                        parseContext = ParseContext.ParentConditions;
                    else
                        parseContext = ParseContext.ChildConditions;
                }
                if(tagName.equals("Submit"))
                {
                    parseContext = ParseContext.Submit;
                }
                if(tagName.equals("Flags"))
                {
                    parseContext = ParseContext.Flags;
                }
                // Items read with nextText leave the parser on their own end tag, and the next()
                // at the bottom of the loop steps past it, so the END_TAG branch never sees those
                // inner Items. Only parent Items and child Items, which do not call nextText,
                // reach it.
                if(tagName.equals("Item"))
                {
                    if(parseContext == ParseContext.Parent)
                        tmpObject = new ContentObject();
                    if(parseContext == ParseContext.Child)
                        currentChildIndex = tmpObject.AddPotentialChild();
                    if(parseContext == ParseContext.ParentConditions)
                        tmpObject.AddCondition(ParseCondition(xrp.nextText()));
                    if(parseContext == ParseContext.ChildConditions)
                        tmpObject.AddChildCondition(currentChildIndex, ParseCondition(xrp.nextText()));
                    if(parseContext == ParseContext.Submit)
                        tmpObject.AddSubmition(xrp.nextText());
                    if(parseContext == ParseContext.Flags)
                    {
                        tmpObject.AddFlag(xrp.nextText());
                        ParseCondition(tmpObject.GetFlags().get(0));
                    }

                }
                // In Parent state the text is parsed as the object's own id; in Child state it
                // goes to the reference at currentChildIndex. Text that is not a number throws
                // NumberFormatException out of the whole load.
                if(tagName.equals("Id"))
                {
                    if(parseContext == ParseContext.Parent)
                        tmpObject.SetId(Integer.parseInt(xrp.nextText()));
                    if(parseContext == ParseContext.Child)
                    {
                        String tmpValue = xrp.nextText();
                        // A child Id of "3|7" is split into options. The loop parses 3 and leaves
                        // "7", which is then parsed after the loop. Both go to multipleIds, and
                        // the reference's id stays at its default of 0. A trailing "|" adds no
                        // option.
                        if(tmpValue.contains("|"))
                        {
                            while(tmpValue.contains("|"))
                            {
                                int tmpId = Integer.parseInt(tmpValue.substring(0, tmpValue.indexOf("|")));
                                if(tmpValue.length() > tmpValue.indexOf("|")+1)
                                    tmpValue = tmpValue.substring(tmpValue.indexOf("|")+1);
                                else
                                    tmpValue = "";
                                tmpObject.SetChildId(currentChildIndex, tmpId, true);
                            }
                            if(!tmpValue.equals(""))
                                tmpObject.SetChildId(currentChildIndex,Integer.parseInt(tmpValue), true);
                        }
                        else
                            tmpObject.SetChildId(currentChildIndex,Integer.parseInt(tmpValue), false);
                    }
                }
                // Text and Type are applied to the current object whatever the parse state.
                if(tagName.equals("Text"))
                {
                    tmpObject.SetText(xrp.nextText());
                }
                if(tagName.equals("Type"))
                {
                    tmpObject.SetActionType(ParseType(xrp.nextText()));
                }
                // In Child state, every potential child reference of the copied object is added to
                // this one; the same ObjectReference instances are shared, not duplicated. In
                // ParentConditions state, the copied object's conditions are appended. The
                // referenced id must already be loaded for anything to be copied.
                if(tagName.equals("Copy"))
                {
                    int refId;
                    ContentObject tmpObjectToCopy;
                    switch(parseContext)
                    {
                        case Parent:
                            tmpObject.GetId();
                            break;
                        case Child:
                            refId = Integer.parseInt(xrp.nextText());
                            tmpObjectToCopy = LoadContentObjectById(refId);
                            if(tmpObjectToCopy == null)
                                tmpObject.GetId();
                            else
                            {
                                List<ObjectReference> potentialChildrenToCopy = tmpObjectToCopy.GetPotentialChildren();
                                for(int i = 0; i < potentialChildrenToCopy.size();i++)
                                {
                                    tmpObject.AddPotentialChild(potentialChildrenToCopy.get(i));
                                }
                            }
                            break;
                        case ParentConditions:
                            refId = Integer.parseInt(xrp.nextText());
                            tmpObjectToCopy = LoadContentObjectById(refId);
                            if(tmpObjectToCopy == null)
                                tmpObject.GetId();
                            else
                            {
                                List<String> conditionsToCopy = tmpObjectToCopy.GetConditions();
                                for(int i = 0; i < conditionsToCopy.size();i++)
                                {
                                    tmpObject.AddCondition(conditionsToCopy.get(i));
                                }
                            }
                            break;
                        case ChildConditions:
                            tmpObject.GetId();
                            break;
                        default:
                            break;
                    }
                }
            }
            else if(eventType == XmlResourceParser.END_TAG) {
                // Closing tags return the parse state to its enclosing level: Children, Submit and
                // Flags go back to Parent, and Conditions goes back to Parent or Child depending
                // on which kind it opened.
                String tagName = xrp.getName();
                if(tagName.equals("Children"))
                {
                    parseContext = ParseContext.Parent;
                }
                if(tagName.equals("Conditions"))
                {
                    if(parseContext == ParseContext.ParentConditions)
                        parseContext = ParseContext.Parent;
                    if(parseContext == ParseContext.ChildConditions)
                        parseContext = ParseContext.Child;
                }
                if(tagName.equals("Submit"))
                {
                    parseContext = ParseContext.Parent;
                }
                if(tagName.equals("Flags"))
                {
                    parseContext = ParseContext.Parent;
                }
                // Only a parent Item is stored here, since child Items close while the state is
                // still Child. The context is stamped at close time, so it is whichever context
                // tag came last before the closing Item.
                if(tagName.equals("Item"))
                {
                    if(parseContext == ParseContext.Parent)
                    {
                        tmpObject.SetContext(currentContext);
                        allContent.add(tmpObject);
                        switch(currentFamily)
                        {
                            default:
                            case None:
                                break;
                            case Root:
                                rootContent.add(tmpObject);
                                break;
                            case Food:
                                foodContent.add(tmpObject);
                                break;
                            case Relationship:
                                relationshipContent.add(tmpObject);
                                break;
                            case Hygiene:
                                hygieneContent.add(tmpObject);
                                break;
                            case Random:
                                randomContent.add(tmpObject);
                                break;
                            case Education:
                                educationContent.add(tmpObject);
                                break;

                        }
                        // The int is boxed to an Integer, so contains compares by value.
                        if(loadedContentObjectIds.contains(tmpObject.GetId()) == false)
                            loadedContentObjectIds.add(tmpObject.GetId());
                    }
                }
            }
            eventType = xrp.next();
        }
        xrp.close();
    }

    private String ParseCondition(String pText)
    {
        if(MasterConditions.contains(pText))
        {

        }

        return pText;
    }

    /**
     * Matching is exact and case-sensitive; any other text, such as "question", gives
     * ActionType.None.
     */
    private ActionType ParseType(String pType)
    {
        ActionType tmpAction = ActionType.None;
        if(pType.equals("Statement"))
            tmpAction = ActionType.Statement;
        if(pType.equals("Question"))
            tmpAction = ActionType.Question;
        if(pType.equals("Action"))
            tmpAction = ActionType.Action;
        return tmpAction;
    }
	
	public ContentObject ServeFoodEvent(List<String> pConditions, ContentContext pContentContext)
	{
        // Food is served without a history, as hunger comes back; an empty list stands in for it.
        return ServeEvent(ContentFamily.Food, pConditions, pContentContext, new ArrayList<Integer>());
    }
	
    public ContentObject ServeRelationshipEvent(List<String> pConditions, ContentContext pContentContext, List<Integer> pHistory)
    {
        return ServeEvent(ContentFamily.Relationship, pConditions, pContentContext, pHistory);
    }

    public ContentObject ServeRandomEvent(List<String> pConditions, ContentContext pContentContext, List<Integer> pHistory)
    {
        return ServeEvent(ContentFamily.Random, pConditions, pContentContext, pHistory);
    }

    public ContentObject ServeHygieneEvent(List<String> pConditions, ContentContext pContentContext, List<Integer> pHistory)
    {
        return ServeEvent(ContentFamily.Hygiene, pConditions, pContentContext, pHistory);
    }

    /**
     * A candidate must be in the requested context and have every one of its conditions in
     * pConditions, compared literally. For example, with pConditions ["Hungry"], an object needing
     * ["Hungry"] passes and one needing ["Hungry","Mandatory"] fails. A "Once" object is dropped
     * if its id is in pHistory. One survivor is chosen uniformly at random and returned as a copy.
     * The result is null when nothing matches or the family is None.
     */
    private ContentObject ServeEvent(ContentFamily pFamily, List<String> pConditions, ContentContext pContentContext, List<Integer> pHistory)
    {
        List<ContentObject> tmpAOList = new ArrayList<ContentObject>();
        List<ContentObject> subjectFamilyContentObjects;
        for(int i = 0; i < pConditions.size();i++)
        {
            ParseCondition(pConditions.get(i));
        }
        ContentObject returnObject = null;
        // A family of None returns at once, so subjectFamilyContentObjects is always assigned
        // before the loop below.
        switch(pFamily)
        {
            default:
            case None:
                return null;
            case Food:
                subjectFamilyContentObjects = foodContent;
                break;
            case Relationship:
                subjectFamilyContentObjects = relationshipContent;
                break;
            case Hygiene:
                subjectFamilyContentObjects = hygieneContent;
                break;
            case Random:
                subjectFamilyContentObjects = randomContent;
                break;
            case Education:
                subjectFamilyContentObjects = educationContent;
                break;
        }
        for(int i = 0; i < subjectFamilyContentObjects.size();i++)
        {
            boolean isCandidate = true;
            ContentObject tmpCandodateObject = new ContentObject(subjectFamilyContentObjects.get(i));
            if(tmpCandodateObject.context.equals(pContentContext))
            {
                List<String> tmpConditions = tmpCandodateObject.GetConditions();
                for(int k = 0; k < tmpConditions.size(); k++)
                {
                    if(!pConditions.contains(tmpConditions.get(k)))
                        isCandidate = false;
                }
            }
            else
                isCandidate = false;
            // The flag and id are read from the stored object; the copy carries the same values.
            if(isCandidate && subjectFamilyContentObjects.get(i).GetFlags().contains("Once"))
            {
                if(pHistory.contains(subjectFamilyContentObjects.get(i).GetId()))
                {
                    isCandidate = false;
                }
            }
            if(isCandidate)
                tmpAOList.add(tmpCandodateObject);
        }
        if(tmpAOList.size() > 0)
        {
            int tmpIndex = rndGen.nextInt(tmpAOList.size());
            returnObject = tmpAOList.get(tmpIndex);
        }
        return returnObject;
    }

    /**
     * Mutates and returns the same pContentObject. The first pass filters its references by the
     * references' own conditions. The second pass loads each surviving target and checks the
     * target's conditions. Then the Override and Once rules run, and the result is shuffled unless
     * the parent has "!Random". In both passes a condition containing "|" is an OR:
     * "Hungry|Starving" passes when pConditions holds either one.
     */
    public ContentObject FinaliseEligibleChildren(List<String> pConditions, ContentObject pContentObject, List<Integer> pHistory)
    {
        for(int i = 0; i < pConditions.size();i++)
        {
            ParseCondition(pConditions.get(i));
        }
        for(int i = 0; i < pContentObject.GetFlags().size(); i++)
            ParseCondition(pContentObject.GetFlags().get(i));
        List<ContentServer.ObjectReference> tmpChildren = pContentObject.GetPotentialChildren();
        List<ContentServer.ObjectReference> candidates;
        candidates = new ArrayList<ContentServer.ObjectReference>();
        for(int i = 0; i < tmpChildren.size();i++)
        {
            boolean isEligable = true;
            ContentServer.ObjectReference potentialChildInQuestion = tmpChildren.get(i);
            int conditionCount = potentialChildInQuestion.GetConditions().size();
            for(int k = 0; k < conditionCount;k++)
            {
                // Splits on each "|" in turn. "Hungry|Starving|" yields ["Hungry","Starving"],
                // since the trailing remainder becomes empty and is not added.
                if(potentialChildInQuestion.GetConditions().get(k).contains("|"))
                {
                    String potentialChildOrConditions = potentialChildInQuestion.GetConditions().get(k);
                    List<String> orConditions = new ArrayList<String>();
                    while(potentialChildOrConditions.contains("|"))
                    {
                        orConditions.add(potentialChildOrConditions.substring(0, potentialChildOrConditions.indexOf("|")));
                        if(potentialChildOrConditions.length() > potentialChildOrConditions.indexOf('|')+1)
                            potentialChildOrConditions = potentialChildOrConditions.substring(potentialChildOrConditions.indexOf('|')+1);
                        else
                            potentialChildOrConditions = "";
                    }
                    if(!potentialChildOrConditions.equals("")) orConditions.add(potentialChildOrConditions);
                    boolean tmpOrEligable = false;
                    for(String tmpCondition: orConditions)
                    {
                        if(pConditions.contains(tmpCondition))
                        {
                            tmpOrEligable = true;
                            break;
                        }
                    }
                    // Failing one OR group rules the reference out even if its other conditions
                    // pass, so groups combine as AND.
                    if(tmpOrEligable == false)
                        isEligable = false;
                }
                else if(!pConditions.contains(potentialChildInQuestion.GetConditions().get(k)))
                {
                    isEligable = false;
                }
            }
            if(isEligable == true)
                candidates.add(tmpChildren.get(i));
        }
        List<ContentObject> candidateObjects = new ArrayList<ContentObject>();
        List<ContentObject> randomisedCandidateObjects = new ArrayList<ContentObject>();
        // Second pass checks the referenced object's own conditions, using the same OR syntax. A
        // reference with several optional ids takes one of them at random. This relies on every
        // candidate id having been loaded, since LoadContentObjectById gives null for an unknown
        // id.
        for(int i = 0; i < candidates.size();i++)
        {
            boolean isEligable = true;
            ContentServer.ObjectReference tmpReference = candidates.get(i);
            ContentObject tmpCand = LoadContentObjectById(tmpReference.GetHasMultiplePossibilities() ? tmpReference.multipleIds.get(rndGen.nextInt(tmpReference.multipleIds.size())) : tmpReference.GetId());
            int conditionCount = tmpCand.GetConditions().size();
            for(int k = 0; k < conditionCount;k++)
            {
                if(tmpCand.GetConditions().get(k).contains("|"))
                {
                    String candidateOrConditions = tmpCand.GetConditions().get(k);
                    List<String> orConditions = new ArrayList<String>();
                    while(candidateOrConditions.contains("|"))
                    {
                        orConditions.add(candidateOrConditions.substring(0, candidateOrConditions.indexOf("|")));
                        if(candidateOrConditions.length() > candidateOrConditions.indexOf('|')+1)
                            candidateOrConditions = candidateOrConditions.substring(candidateOrConditions.indexOf('|')+1);
                        else
                            candidateOrConditions = "";
                    }
                    if(!candidateOrConditions.equals("")) orConditions.add(candidateOrConditions);
                    boolean tmpOrEligable = false;
                    for(String tmpCondition: orConditions)
                    {
                        if(pConditions.contains(tmpCondition))
                        {
                            tmpOrEligable = true;
                            break;
                        }
                    }
                    if(tmpOrEligable == false)
                        isEligable = false;
                }
                else if(!pConditions.contains(tmpCand.GetConditions().get(k)))
                {
                    isEligable = false;
                }
            }
            if(isEligable)
                candidateObjects.add(tmpCand);
        }
        // The first Override candidate not yet in pHistory replaces the whole list on its own.
        // Override candidates already in history are removed, with i stepped back so the next
        // element is not skipped. For example, with [A (Override, seen), B, C (Override, new)], A
        // is removed and the list becomes [C].
        for(int i = 0; i < candidateObjects.size();i++)
        {
            if(candidateObjects.get(i).GetFlags().contains("Override"))
            {
                if(!pHistory.contains(candidateObjects.get(i).GetId()))
                {
                    ContentObject tmpOverride = candidateObjects.get(i);
                    candidateObjects = new ArrayList<ContentObject>();
                    candidateObjects.add(tmpOverride);
                    break;
                }
                else
                {
                    candidateObjects.remove(i);
                    i--;
                }
            }
        }
        // "Once" candidates already in history are dropped. The decrement keeps the index on the
        // element that slid into the removed slot.
        for(int i = 0; i < candidateObjects.size();i++)
        {
            if(candidateObjects.get(i).GetFlags().contains("Once"))
            {
                if(pHistory.contains(candidateObjects.get(i).GetId()))
                {
                    candidateObjects.remove(i);
                    i--;
                }
            }
        }
        for(int i = 0; i < candidateObjects.size();i++)
        {
        }
        // Only the parent's own flags are checked for "!Random"; the children's flags play no part
        // in the ordering.
        boolean randomFlagPresent = false;
        List<String> tmpFlags = pContentObject.GetFlags();
        for(String tmpString : tmpFlags)
        {
            if(tmpString.equals("!Random"))
            {
                randomFlagPresent = true;
                break;
            }
        }
        int rndIndex;
        if(!randomFlagPresent)
        {
            // Repeatedly moves a random remaining element to the new list, so each candidate
            // appears exactly once, in a random order.
            while(candidateObjects.size() > 0)
            {
                rndIndex = rndGen.nextInt(candidateObjects.size());
                randomisedCandidateObjects.add(candidateObjects.get(rndIndex));
                candidateObjects.remove(rndIndex);
            }
            pContentObject.SetFinalizedChildren(randomisedCandidateObjects);
            return pContentObject;
        }

        else
        {
            // With "!Random", children keep the order in which their references were listed on the
            // parent.
            pContentObject.SetFinalizedChildren(candidateObjects);
            return pContentObject;
        }

    }

    /**
     * Looks up the single id of every potential child reference of every loaded object. References
     * built from "|" id lists keep the default id here, since their options are held in
     * multipleIds.
     */
    private void CheckReferencesExist()
    {
        for(ContentObject co : allContent)
        {
            for(ObjectReference pc: co.potentialChildren)
            {
                ContentObject tmp = LoadContentObjectById(pc.GetId());
                if(tmp == null)
                {
                }
            }
        }
    }

    /**
     * Linear scan in load order, so if two objects share an id the one loaded first is returned.
     * The copy has new lists, but their elements, such as the ObjectReference instances, are
     * shared with the stored object.
     */
    public ContentObject LoadContentObjectById(int pId)
    {
        for(int i = 0; i < allContent.size();i++)
        {
            if(allContent.get(i).id == pId)
            {
                return new ContentObject(allContent.get(i));
            }
        }
        return null;
    }

    public enum ContentFamily {None, Root, Food, Relationship, Hygiene, Random, Education}
    public enum ContentContext {None, PetPrompt, PetResponse, HumanPrompt, HumanResponse, RootPrompt}
    /**
     * Where the parser is inside the current Item, deciding what an Item, Id or Copy tag applies
     * to.
     */
    public enum ParseContext {Parent, Child, ParentConditions, ChildConditions, Submit, Flags}
    public enum ActionType {None, Statement, Question, Action}
	
	/**
	 * One piece of dialogue: its text, where it sits in the conversation, the conditions it needs,
	 * flags such as "Once", "Override" and "!Random", links to possible follow-ups, and the
	 * follow-ups chosen for it.
	 */
	public class ContentObject implements Serializable
    {
        int id;
        String text;
        ContentContext context;
        ActionType type = ActionType.None;
        /**
         * Candidate follow-ups as read from XML; FinaliseEligibleChildren filters these into
         * children.
         */
        List<ObjectReference> potentialChildren = new ArrayList<ObjectReference>();
        List<String> conditions = new ArrayList<String>();
        List<String> submitions = new ArrayList<String>();
        List<String> flags = new ArrayList<String>();
        /**
         * Follow-ups chosen by FinaliseEligibleChildren; SetFinalizedChildren replaces this list
         * outright.
         */
        List<ContentObject> children = new ArrayList<ContentObject>();
        boolean childrenFinalised = false;
        public ContentObject()
        { }

        public ContentObject(int pId)
        {
            id = pId;
        }

        /**
         * Shallow copy: each list is new, so adding to or removing from the copy leaves the
         * source's lists alone, but the elements in them are the same instances.
         */
        public ContentObject(ContentObject pContentObject)
        {
            id = pContentObject.id;
            text = pContentObject.text;
            type = pContentObject.type;
            context = pContentObject.context;
            for(int i = 0; i < pContentObject.potentialChildren.size();i++)
            potentialChildren.add(pContentObject.potentialChildren.get(i));
            for(int i = 0; i < pContentObject.conditions.size();i++)
                conditions.add(pContentObject.conditions.get(i));
            for(int i = 0; i < pContentObject.submitions.size();i++)
                submitions.add(pContentObject.submitions.get(i));
            for(int i = 0; i < pContentObject.children.size();i++)
                children.add(pContentObject.children.get(i));
            for(int i = 0; i < pContentObject.flags.size(); i++)
                flags.add(pContentObject.flags.get(i));
            childrenFinalised = pContentObject.childrenFinalised;
        }

        public void AddSubmition(String pString)
        {
            submitions.add(pString);
        }
        public List<String> GetSubmitions()
        {
            return submitions;
        }
        public void AddFlag(String pFlag) { flags.add(pFlag); }
        public List<String> GetFlags() { return flags; }

        public boolean GetChildrenFinalised() { return childrenFinalised; }
        public void SetChildrenFinalised(boolean pFinalised) { childrenFinalised = pFinalised;}

        public void SetId(int pId)
        {
            id = pId;
        }

        public int GetId()
        {
            return id;
        }
		
		public void SetText(String pText)
		{
			text = pText;
		}
		
		public String GetText()
		{
			return text;
		}

        public ContentContext GetContext()
        {
            return context;
        }
        public void SetContext(ContentContext pContext){ context = pContext; }
        public void SetActionType(ActionType pActionType)
        {
            type = pActionType;
        }
        public ActionType GetActionType()
        {
            return type;
        }

        /**
         * Appends an empty reference and returns its index, which the parser keeps as
         * currentChildIndex for the child's Id and Conditions.
         */
        public int AddPotentialChild()
        {
            potentialChildren.add(new ObjectReference());
            return potentialChildren.size()-1;
        }

        public void AddPotentialChild(ObjectReference pObjectReference)
        {
            potentialChildren.add(pObjectReference);
        }

        public void AddCondition(String pCondition)
        {
            conditions.add(pCondition);
        }
        public List<String> GetConditions()
        {
            return conditions;
        }
        /**
         * A single id overwrites the reference's id; with multiple set, the id is appended to the
         * reference's options and its single id is left as it was.
         */
        public void SetChildId(int pIndex, int pId, boolean multiple)
        {
            if(multiple == false)
            {
                potentialChildren.get(pIndex).SetId(pId);
            }
            else
                    potentialChildren.get(pIndex).SetPossibleId(pId);
        }
        public void AddChildCondition(int pIndex, String pCondition)
        {
            potentialChildren.get(pIndex).AddCondition(pCondition);
        }

        public List<ObjectReference> GetPotentialChildren()
        {
            return potentialChildren;
        }
        /**
         * Keeps the given list itself, so later changes the caller makes to that list show through
         * here.
         */
        public void SetFinalizedChildren(List<ContentObject> pList)
        {
            children = pList;
        }
        public List<ContentObject> GetChildContentObjects() { return children;}

        /**
         * Always emits an Id line. Only when not written as a child and the children are marked
         * final, it also emits the child ids, each followed by a comma; for children 4 and 9 the
         * line is prefix + "Children=4,9,".
         */
        public List<String> ToStrings(String prefix, boolean parsingAsChild)
        {
            List<String> returnStrings = new ArrayList<String>();
            String sId = String.valueOf(id);
            returnStrings.add(prefix+"Id="+sId);
            if(parsingAsChild == false)
            {
                if(childrenFinalised == true)
                {
                    String tmpChildrenString = "Children=";
                    for(int i = 0; i < children.size();i++)
                    {
                        ContentObject child = children.get(i);
                        tmpChildrenString += child.GetId()+",";
                    }
                    returnStrings.add(prefix+tmpChildrenString);
                }
            }
            return returnStrings;
        }
    }
	
	/**
	 * A link from a parent object to one follow-up: a single id, or a set of ids from which one is
	 * picked at random, together with the conditions the link itself needs.
	 */
	public class ObjectReference implements Serializable
    {
        private int id;
        boolean multiplePossibilities = false;
        /**
         * Filled by SetPossibleId when an Id holds "|"-separated options; FinaliseEligibleChildren
         * picks one at random.
         */
        List<Integer> multipleIds = new ArrayList<Integer>();
        private List<String> conditions = new ArrayList<String>();
        public ObjectReference()
        { }
        public int GetId()
        {
            return id;
        }
        public void SetId(int pId)
        {
            id = pId;
        }
        /**
         * Stores the given list itself, so a later AddCondition on this reference also adds to the
         * caller's list.
         */
        public void SetConditions( List<String> pConditions)
        {
            conditions = pConditions;
        }
        public void AddCondition(String pCondition)
        {
            conditions.add(pCondition);
        }
        /**
         * Marks the reference as having several options and adds one more; calling it for each
         * option builds the list in order.
         */
        public void SetPossibleId(int pId)
        {
            multiplePossibilities = true;
            multipleIds.add(pId);
        }
        public List<String> GetConditions()
        {
            return conditions;
        }
        public boolean GetHasMultiplePossibilities()
        {
            return multiplePossibilities;
        }
        /**
         * Each condition line has no separator after the index, for example prefix +
         * "condition[0]Hungry".
         */
        public List<String> ToStrings(String prefix)
        {
            List<String> returnStrings = new ArrayList<String>();
            String idString = String.valueOf(id);
            returnStrings.add(prefix+"id="+idString);
            for(int i = 0; i < conditions.size();i++)
            {
                returnStrings.add(prefix+"condition["+String.valueOf(i)+"]"+conditions.get(i).toString());
            }
            return returnStrings;
        }
    }
}
