/*
 * Holds a speech rule grammar as public and private rules, resolves rule names against imported
 * grammars, and turns the rules into a form the recognizer can use. For a SAPI4 recognizer,
 * compileRules builds each enabled public rule as a node graph through handle-based recognizer
 * calls and records the node ids in ruleIds. For SAPI5, buildCfgText writes a text grammar into
 * compiledText instead. Edits such as setRule, deleteRule, addImport and setEnabled set
 * needsCompile; compileRules does nothing while it is false, and reportState clears it after
 * firing events. Parsing hands the text to a RuleParser, one rule at a time.
 */
package com.cloudgarden.speech;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.speech.Fields;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarSyntaxDetail;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

public class CGRuleGrammar extends CGGrammar implements RuleGrammar {

    //members
    private static final boolean debugEnabled = false;
    
    /**
     * Shared by all instances: maps a grammar name to a "G<n>" id that prefixes public rule names
     * in the CFG text. A second grammar built with an existing name replaces that name's id.
     */
    private static Hashtable grammarIds = new Hashtable();
    /**
     * Raised both by the constructor and by grammarIdFor, so the first id handed out is "G1".
     */
    private static int grammarIdCounter = 0;
    
    private int handle;	//recognizer handle (rule grammar)
    /**
     * Keyed by the normalized rule name; each value is a RuleInfo holding the Rule and its own
     * enabled flag.
     */
    private Hashtable publicRules = new Hashtable();
    private Hashtable privateRules = new Hashtable();
    /**
     * Filled by buildRuleGraph before it recurses, so a Rule object met again is linked to its
     * existing node instead of being built a second time; compileRules clears it.
     */
    private Hashtable ruleIds = new Hashtable(); //maps rule->long recognizer rule id (in recognizer)
	/**
	 * Filled for each enabled public rule in compileRules, so getRuleNameById can turn a top-level
	 * recognizer id back into a rule name.
	 */
	private Hashtable ruleNamesById = new Hashtable();
    /**
     * Filled by loadImportedRule and emptied only by reset.
     */
    private Hashtable importedRuleCache = new Hashtable();
    private Vector importedGrammars = new Vector();
    /**
     * Set by loadImportedRule even when the rule was not found; findGrammarForRule checks it
     * before scanning the imports.
     */
    private RuleGrammar resolvedGrammar = null; //last imported grammar used to resolve a rule or subrule
    private boolean needsCompile = false;
    private boolean pending = false;
    private boolean loadedFromFile = false;
    private String cfgFileName;
    private Vector imports = new Vector();
    /**
     * Snapshot of imports returned by listImports. It is null until the first addImport or
     * removeImport, and is rebuilt after each change and after a "*" expansion.
     */
    private RuleName[] importArray;
    private boolean deleteRequested = false;
    /**
     * Collects every match when parse runs over all rules with unique guesses accepted.
     */
    private Vector parseResults;
    private boolean uniqueGuessesAccepted = false;
    
    private String compiledText;
    private boolean joinTokens = true;
    /**
     * Counts calls to buildCfgText.
     */
    private int compileCount = 0;
    
    //constructor
    public CGRuleGrammar(String name, int handle, CGRecognizer recognizer) {
        // Always stores a fresh id for the name, even when the name already had one; grammarIdFor,
        // by contrast, keeps an existing id.
        super(name, recognizer);
        this.handle = handle;
        grammarIdCounter++;
        String nextId = "G"+grammarIdCounter;
        grammarIds.put(name, nextId);
    }
    boolean isDeleteRequested()
    {
    	return deleteRequested;
    }
    void setDeleteRequested(boolean deleteRequested)
    {
    	this.deleteRequested = deleteRequested;
    	needsCompile = true;
    }
    
    public boolean areUniqueGuessesAccepted() {
    	return uniqueGuessesAccepted;
    }
    public void setUniqueGuessesAccepted(boolean uniqueGuessesAccepted) {
    	this.uniqueGuessesAccepted = uniqueGuessesAccepted;
    }
    
    public boolean joinTokensAsSeq() {
    	return joinTokens;
    }
    public void setJoinTokensAsSeq(boolean joinTokensAsSeq) {
    	joinTokens = joinTokensAsSeq;
    }
    /**
     * Returns the stored id for a grammar name, or allocates the next one. For example, after the
     * constructors have made G1 and G2, an unknown name gets "G3" and keeps it afterwards.
     */
    private synchronized String grammarIdFor(String grmName) {
    	String nxtId = (String)grammarIds.get(grmName);
    	if(nxtId == null) {
    		grammarIdCounter++;
            nxtId = "G"+grammarIdCounter;
            grammarIds.put(grmName, nxtId);
    	}
    	return nxtId;
    }
    private void onNameChanged(String newName) {
    }
        
    void setHandle(int handle) {
        this.handle = handle;
    }
    
    int getHandle() {
        return handle;
    }
    
    boolean isNeedsCompile() {
        return needsCompile;
    }
    
    boolean isPending() {
        return pending;
    }
    
    boolean isLoadedFromFile() {
        return loadedFromFile;
    }
    
    /**
     * Looks in the public table first, so a name present in both tables yields the public entry.
     */
    private RuleInfo findRuleInfo(String ruleName)
    {
        ruleName = normalizeRuleName(ruleName);
        RuleInfo ri = (RuleInfo) publicRules.get(ruleName);
        if(ri != null)
            return ri;
        ri = (RuleInfo)privateRules.get(ruleName);
        return ri;
    }
    /**
     * Uses the name as given, without normalizing it; compileRules passes publicRules keys, which
     * are already normalized. Names missing from the public table fall back to the imports.
     */
    private Rule findRule(String ruleName) throws IllegalArgumentException  {
        RuleInfo ri = (RuleInfo) publicRules.get(ruleName);
        if(ri == null)
            return loadImportedRule(ruleName);
        return ri.getRule();
    }
    /**
     * Results are cached by the name as passed in; a rule the imported grammar lacks is not cached
     * (a Hashtable holds no null) and gives null.
     */
    private Rule loadImportedRule(String ruleName) throws IllegalArgumentException {	//if the given rule name is not already cached, find its grammar and rule and cache it
        if(importedRuleCache.containsKey(ruleName))
            return (Rule)importedRuleCache.get(ruleName);
        RuleGrammar rgrm = findImportedGrammar(ruleName);
        if(rgrm == null)
            return null;
        ruleName = normalizeRuleName(ruleName);
        RuleName rn = new RuleName(ruleName);
        // Only the simple rule name is passed, so the imported grammar looks it up among its own
        // rules.
        Rule rl = ((CGRuleGrammar)(rgrm)).resolveRule(rn.getSimpleRuleName());
        if(rl != null)
            importedRuleCache.put(ruleName, rl);
        resolvedGrammar = rgrm;
        return rl;
    }
    
    /**
     * Takes the grammar part of a qualified name, e.g. "pkg.nums.digit" gives "pkg.nums". When no
     * grammar has that name, as with an unqualified "digit", the imports are searched instead.
     */
    private RuleGrammar findImportedGrammar(String ruleNm) {	//find the grammar that holds the given rule
        ruleNm = normalizeRuleName(ruleNm);
        RuleGrammar rgram = null;
        RuleName rn = new RuleName(ruleNm);
        String grmName = rn.getFullGrammarName();
        rgram = recognizer.getRuleGrammar(grmName);
        // Returning null for this grammar keeps loadImportedRule from asking this grammar's
        // resolveRule again for a rule it already lacks.
        if(rgram == this) {
        	//the rule is not looked up in this grammar itself
        	return null;	
        }
        if(rgram == null) //no grammar by that name, so search the imports
        	rgram = findGrammarForRule(ruleNm);
        return rgram;
    }
    /**
     * An import entry matches either exactly or by the suffix "." plus the name, so the import
     * "pkg.nums.digit" matches "digit". The first matching entry wins, and its grammar is returned
     * only if that grammar marks the rule public.
     */
    private RuleGrammar findGrammarForRule(String ruleName) {
        ruleName = normalizeRuleName(ruleName);
        if(imports.size()==0)
            return null;
        boolean found = false;
        RuleName rn=null;
        // first look at the last imported grammar used
        if (resolvedGrammar!=null && resolvedGrammar.getRule(ruleName)!=null)
            return resolvedGrammar;
        // now look among all imports
        for(int i=0; i < imports.size(); i++) {
            rn = (RuleName)imports.elementAt(i);
            String nm = normalizeRuleName(rn.getRuleName());
            if(nm.equals(ruleName) || nm.endsWith("." + ruleName)) {
                found = true;
                break;
            }
        }
        if(!found) return null;
        String grmName = rn.getFullGrammarName();
        RuleGrammar rgram = recognizer.getRuleGrammar(grmName);
        if(!rgram.isRulePublic(rn.getSimpleRuleName())) return null;
        return rgram;
    }
    /**
     * Chooses the build path from the recognizer flags. Only the SAPI5 path sets the return value,
     * and buildCfgText always returns 0.
     */
    int compileGrammar() throws GrammarException {
        int ret = 0;
        if(recognizer.isSapi4()) {
            compileRules();
        }
        if(recognizer.isSapi5()) {
            ret = buildCfgText();
        }
        return ret;
    }
    
    /**
     * Builds the header, then a start section with one "<Start>=" line per enabled public rule,
     * then one body section per enabled public, private and imported rule. All of it is stored in
     * compiledText.
     */
    int buildCfgText() throws GrammarException {
    	compileCount++;
    	
        String cfgText =
            "[Grammar]\n" +
            "LangID=" + recognizer.getLangID() + "\n" +
            "Type=CFG\n" +
            "CompileTo=CFG\n";
        String rules = "[<Start>]\n";
        compiledText = "";
        // Runs first so that "*" imports are expanded and a missing imported grammar throws before
        // any text is built.
        resolveImports();
        Enumeration E = publicRules.keys();
        
        // A grammar with no public rule cannot be compiled, because the start section would have
        // no entries.
        if (!E.hasMoreElements()) {
        		GrammarException gex =new GrammarException();
        		int line = -1;
        		int charStart = -1;
        		gex.addDetail(new GrammarSyntaxDetail(getName(), null, null, null,line, charStart, "RuleGrammar '" + getName() +"' must have at least one public rule"));
        		throw(gex);
        }
        
        while (E.hasMoreElements()) {
            String key = (String) E.nextElement();
            RuleInfo ri = ((RuleInfo) publicRules.get(key));
            if(isRealRule(ri.getRule())) {
            	// Clears the RuleInfo's SAPI4 state before getSAPI4String builds the rule text
            	// again.
            	ri.clearSapi4();
	            if(ri.isEnabled()) {
	                // Public names get the grammar id as a prefix: grammar "nums" with id G1 and
	                // rule "digit" gives "<G1.digit>" and the line "<Start>=<G1.digit>".
	                String realRuleName = grammarIdFor(getName()) +"." + key;
	                rules = rules + "<Start>=<" + realRuleName + ">" + "\n";
	                compiledText += "[<" + realRuleName + ">]\n <" + realRuleName + ">=" + 
	                		ri.getSAPI4String(this) + ri.getInternalRules();
	            }
            }
        }
        E = privateRules.keys();
        while (E.hasMoreElements()) {
            String key = (String) E.nextElement();
            RuleInfo ri = (RuleInfo)privateRules.get(key);
            if(isRealRule(ri.getRule())) {
            	ri.clearSapi4();
	            if(ri.isEnabled()) {
	                // Private rules use the grammar name instead, as in "<nums.digit>", and get no
	                // start entry, so only public rules are entry points.
	                String ruleName = getName() + "." + key;
	                compiledText += "[<"+ruleName+">]\n <"+ruleName+">=" + 
	                		ri.getSAPI4String(this) + ri.getInternalRules();
	            }
            }
        }
        // Adds every rule name of each imported grammar to imports, skipping names already
        // present, so each of those rules gets a body section below.
        for(int i=0; i < importedGrammars.size(); i++) {
            RuleGrammar grm = (RuleGrammar)(importedGrammars.elementAt(i));
            String[] ruleNames = grm.listRuleNames();
            for(int j=0; j<ruleNames.length; j++) {
                RuleName nxtRn = new RuleName(grm.getName() +"." +ruleNames[j]);
                if(imports.contains(nxtRn)==false)
                    imports.addElement(nxtRn);
            }
        }
        for(int i=0; i < imports.size(); i++) {
            RuleName rn = (RuleName)(imports.elementAt(i));
            // resolve rewrites the RuleName in place to its absolute "grammar.rule" form, so the
            // entry stored in imports changes too.
            rn = resolve(rn);
            // The imported rule takes this grammar's current enabled flag rather than a flag from
            // the grammar that owns it.
            RuleInfo rif = new RuleInfo(loadImportedRule(rn.getRuleName()), grammarEnabled);
            if(!isRealRule(rif.getRule()))
                continue;	//void or null
            if(rif.isEnabled()) {
                String nm = rn.getRuleName();
                compiledText += "["+nm+"]\n "+nm+"=" + 
		                rif.getSAPI4String(this) + rif.getInternalRules();
            }
        }
        // Places the header and the start section before the rule bodies built above.
        compiledText = cfgText + rules + "\n" + compiledText;
        
        return 0;
    }
    /**
     * Tells the special VOID and NULL rules apart from rules that have content to emit.
     */
    boolean isRealRule(Rule r) {
    	if(RuleName.VOID.equals(r))
    		return false;
    	if(RuleName.NULL.equals(r))
    		return false;
    	return true;
    }
    String getCompiledText() {
    	return compiledText;
    }
    void addImportedGrammar(RuleGrammar rgm) {
        importedGrammars.addElement(rgm);
    }
    /**
     * The SAPI4 path. A grammar loaded from a file is passed straight to the recognizer. Otherwise
     * each enabled public rule gets a top-level rule id and its graph is built under that id.
     */
    void compileRules() throws GrammarException {
		if(!needsCompile)
			return;
        if(!loadedFromFile) {

            // Both id maps are rebuilt from scratch, so ids left from an earlier compile do not
            // cause links to stale nodes.
            ruleIds.clear();
			ruleNamesById.clear();

            resolveImports();
            Enumeration E = publicRules.keys();
            if (!E.hasMoreElements()) {
	        		GrammarException gex =new GrammarException();
	        		int line = -1;
	        		int charStart = -1;
	        		gex.addDetail(new GrammarSyntaxDetail(getName(), null, null, null,line, charStart, "RuleGrammar '" + getName() +"' must have at least one public rule"));
	        		throw(gex);
            }        
            while (E.hasMoreElements()) {
                String key = (String) E.nextElement();
                if (isEnabled(key)) {
                    // Parent -1 is passed instead of an existing node id, which gives each public
                    // rule its own root.
                    long id = recognizer.setNextRule(handle, -1, false);
					ruleNamesById.put(new Long(id), key);
                    this.findRuleInfo(key).setID(id);
                    Rule r = findRule(key);
                    if(isRealRule(r))
                    	this.buildRuleGraph(r, id);
                }
            }
        }
        else {	//loaded from file
            recognizer.loadCFGGrammarFromFile(handle, cfgFileName);
        }
    }
    /**
     * Fires the committed event, then activated or deactivated depending on isActive, and finally
     * clears needsCompile so the next compileRules skips until another edit.
     */
    protected void reportState() {
        fireGrammarEvent(Fields.grev_GRAMMAR_CHANGES_COMMITTED);
        if(isActive()) {
            fireGrammarEvent(Fields.grev_GRAMMAR_ACTIVATED);
        }
        else {
            fireGrammarEvent(Fields.grev_GRAMMAR_DEACTIVATED);
        }
		needsCompile = false;
    }
    /**
     * Keeps at most the first 40 characters: a 50-character name is cut to 40, and shorter names
     * are returned unchanged.
     */
    private String truncateName(String searchRuleName) {
    	return searchRuleName.substring(0, Math.min(searchRuleName.length(), 40));
    }
    private void throwSyntaxError(String errText) throws GrammarException {
        GrammarException gex = new GrammarException();
        gex.addDetail(new GrammarSyntaxDetail(getName(), null, null, null, -1, -1, errText));
        throw (gex);
    }
    /**
     * Returns -1 when no id is recorded for the resolved rule, e.g. for a rule that was disabled
     * at compile time.
     */
    protected long getRuleId(String ruleName) {
		Rule rl = resolveRule(ruleName);
		return getRuleIdFor(rl);
    }
    protected long getRuleIdFor(Rule rl) {
		Long id = (Long)ruleIds.get(rl);
		if(id==null)
			return -1L; 
		return id;
    }
    protected String getRuleNameById(Long id) {
    	return (String)ruleNamesById.get(id);
    }
    /**
     * Recursively adds rule re under recognizer node startId, choosing the recognizer calls by the
     * rule's type. Types not handled below add nothing.
     */
    void buildRuleGraph(Rule re, long startId) throws GrammarException {
    	long id;
    	if(ruleIds.containsKey(re)) {	//it was already reserved/used
        	id = ((Long)ruleIds.get(re)).longValue();
        	recognizer.addRuleToRule(handle, id, startId);	//link dup subrule reference to already built subrule
        	return;
        }
        // Recorded before recursing, so a rule reached again while it is still being built is
        // linked rather than expanded again.
        ruleIds.put(re, new Long(startId));
        if(re instanceof RuleToken) {
            recognizer.addWordToRule(handle, ((RuleToken)re).getText(), startId);
        }
        else if(re instanceof RuleName) {
            String ruleName = ((RuleName)re).getRuleName();
            ruleName = Utils.trim(ruleName);
            // The special names are matched ignoring case and become a single word on the node.
            if(ruleName.equalsIgnoreCase("<WILDCARD>")) {
            	recognizer.addWordToRule(handle, "<WILDCARD>", startId);
        	    return;
            }
        	if(ruleName.equalsIgnoreCase("<DICTATION>")) {
                recognizer.addWordToRule(handle, "<DICTATION>", startId);
        	    return;
        	}
        	ruleName = normalizeRuleName(ruleName);
        	// A reference to a disabled rule adds nothing under startId.
        	if(!isEnabled(ruleName)) {	//true=enabled
        		return;
        	}
        	// resolveRule can replace resolvedGrammar through loadImportedRule; restoring it keeps
        	// the outer reference's grammar for later lookups.
        	RuleGrammar oldRg = resolvedGrammar; //save it in case of a nested ref
            Rule subRe = resolveRule(ruleName);
            if(subRe != null) {
                buildRuleGraph(subRe, startId);
            }
        	resolvedGrammar = oldRg;
            if(subRe==null) {
                throwSyntaxError("Can't find rule named " + ruleName);
            }
        }
        else if(re instanceof RuleTag) {
            RuleTag rt = (RuleTag)re;
            // A tag adds no node of its own; only the rule it wraps is built.
            buildRuleGraph(rt.getRule(), startId);
        }
        else if(re instanceof RuleCount) {	//optional or repeat
            RuleCount ruleCount = (RuleCount)re;
            int tp = ruleCount.getCount();
            switch (tp) {
            case RuleCount.OPTIONAL:
                // An alternative child holds a null rule next to the body, so the item can be
                // skipped.
                id = recognizer.addChildRule(handle, startId, true);
                recognizer.addNullRule(handle, id);
                buildRuleGraph(ruleCount.getRule(), id);
                break;
            case RuleCount.ONCE_OR_MORE:
                // orId is an alternative under startId. seqId is its sequence child, and endId
                // follows seqId. The body is built in opId, another alternative under orId. opId
                // is then added under seqId and orId under endId, which lets a match go back to
                // orId and repeat.
                long orId = recognizer.addChildRule(handle, startId, true);
                long seqId = recognizer.addChildRule(handle, orId, false);
                long endId = recognizer.setNextRule(handle, seqId, true);
                long opId = recognizer.addChildRule(handle, orId, true);
                buildRuleGraph(ruleCount.getRule(), opId);
                recognizer.addRuleToRule(handle, opId, seqId);
                recognizer.addRuleToRule(handle, orId, endId);
                break;
            case RuleCount.ZERO_OR_MORE:
                orId = recognizer.addChildRule(handle, startId, true);
                seqId = recognizer.addChildRule(handle, orId, false);
                endId = recognizer.setNextRule(handle, seqId, true);
                // Unlike ONCE_OR_MORE, a null alternative sits under orId, so zero repetitions
                // match. The body goes straight into seqId, and linking orId under endId allows
                // repeats.
                recognizer.addNullRule(handle, orId);
                buildRuleGraph(ruleCount.getRule(), seqId);
                recognizer.addRuleToRule(handle, orId, endId);
                break;
            }
        }
        else if(re instanceof RuleAlternatives) {
            RuleAlternatives alt = (RuleAlternatives)re;
            Rule[] rules = alt.getRules();
            // Each alternative gets its own child node; an empty array adds nothing.
            for(int i=0; i<rules.length; i++) {
                id = recognizer.addChildRule(handle, startId, true);
                buildRuleGraph(rules[i], id);
            }
        }
        else if(re instanceof RuleSequence) {
            RuleSequence sq = (RuleSequence)re;
            long parentId; //caution - this is not the grammar parent; it's beginning of a local sequence
            Rule[] rules = sq.getRules();
            int len = rules.length;
            // The first item becomes a child of startId, and each later item follows the one
            // before it. Only the last item passes true: three items give child(false),
            // next(false), next(true), and a single item gives child(true).
            for(int i=0; i<len; i++) {
            	if(i==0) {	//first rule in this sequence
            		parentId = recognizer.addChildRule(handle, startId, i==len-1); //end it
            	}
            	else {
            		//following ones in the sequence
            		parentId = recognizer.setNextRule(handle, startId, i==len-1);
            	}
            	startId = parentId;	//the next one links to this one
            	buildRuleGraph(rules[i], parentId);
            }
        }
    }
    
    /**
     * A duplicate import is ignored and does not mark the grammar for recompiling.
     */
    public void addImport(RuleName ruleName) {
        if(imports.contains(ruleName))
            return;
        imports.addElement(ruleName);
        importArray = new RuleName[imports.size()];
        imports.copyInto(importArray);
        needsCompile = true;
    }
    void resolveImports() throws GrammarException {
	//checks that every imported grammar exists and expands "*" imports into one import per rule
        if(imports.size()==0)
            return;	//no imports
        // Loops over a clone so that removing and appending entries does not disturb the loop. For
        // example, "nums.*" over rules digit and teen is replaced by "nums.digit" and "nums.teen",
        // appended at the end.
        Vector nuImports = (Vector)imports.clone();
        boolean expanded = false;
        for(int i=0; i < nuImports.size(); i++) {
            RuleName rn = (RuleName)(nuImports.elementAt(i));
            String grmName = rn.getFullGrammarName();
            RuleGrammar rgram =recognizer.getRuleGrammar(grmName);
            if(rgram == null) {
        		GrammarException gex =new GrammarException();
        		int line = -1;
        		int charStart = -1;
        		gex.addDetail(new GrammarSyntaxDetail(getName(), null, null, null,line, charStart, "imported RuleGrammar '" + 
        					grmName+ "' not found"));
        		throw(gex);
            }
            String ruleNm = rn.getSimpleRuleName();
            if(ruleNm.equals("*")) {
                expanded = true;
                imports.removeElement(rn);
                String[] ruleNames = rgram.listRuleNames();
                for(int j=0; j<ruleNames.length; j++) {
                    imports.addElement(new RuleName(grmName+"."+ruleNames[j]));
                }
            }
        }
        if(expanded) {
            importArray = new RuleName[imports.size()];
            imports.copyInto(importArray);
        }
    }
    /**
     * Asks the recognizer to clear every node id recorded in ruleIds. The map itself is kept until
     * the next compileRules.
     */
    void clearGrammarRules() {
        Enumeration E = ruleIds.keys();
        while (E.hasMoreElements()) {
            Object re = E.nextElement();
            long id = ((Long)ruleIds.get(re)).longValue();
            recognizer.clearGrammarRule(handle, id);
        }
    }
    /**
     * Leaves ruleIds, ruleNamesById, importArray and needsCompile unchanged.
     */
    void reset() {
        publicRules.clear();
        privateRules.clear();
        imports.removeAllElements();
        importedRuleCache.clear();
        importedGrammars.removeAllElements();
    }
    /**
     * The public table is checked first; a name in neither table throws.
     */
    public void deleteRule(String ruleName) throws IllegalArgumentException {
        ruleName = normalizeRuleName(ruleName);
        if(publicRules.containsKey(ruleName))
            publicRules.remove(ruleName);
        else if(privateRules.containsKey(ruleName))
            privateRules.remove(ruleName);
        else
            throw new IllegalArgumentException("Rule "+ruleName+" not found");
        needsCompile = true;
    }
    public Rule getRule(String ruleName)	//returns a copy to maintain the fact that the user owns it now
    {
    	Rule r = getRuleInternal(ruleName);
    	if(r==null)
    		return null;
    	return r.copy();
    }
    /**
     * Strips this grammar's own name as a prefix, e.g. in grammar "nums", "nums.digit" becomes
     * "digit". The length check leaves "nums." unchanged. Imports are not searched.
     */
    public Rule getRuleInternal(String ruleName)	//returns original for only runtime use
    {
        ruleName = normalizeRuleName(ruleName);
        try {
	        if(ruleName.startsWith(getName() +".")
	        	&& ruleName.length()>this.getName().length()+1) {
	            ruleName = ruleName.substring(getName().length()+1);
	        }
        }
        catch (Exception ex) {System.out.println("ruleName = "+ruleName+" name="+getName());
        					ex.printStackTrace();}
        RuleInfo ri = findRuleInfo(ruleName);
        if(ri == null) return null;
        return ri.getRule();
    }
    /**
     * Like getRuleInternal, but falls back to imported grammars and returns the stored Rule, not a
     * copy.
     */
    Rule resolveRule(String ruleName) { //input rule name can be relative or qualified with this grammar's name
        ruleName = normalizeRuleName(ruleName);
        if(ruleName.startsWith(getName() +".") && ruleName.length()>this.getName().length()+1) {
            ruleName = ruleName.substring(getName().length()+1);
        }
        RuleInfo ri = findRuleInfo(ruleName);
        if(ri == null)
        	return loadImportedRule(ruleName);
        if(ri==null) return null;
        return ri.getRule();
    }
    /**
     * Unknown names, including imported rules, count as enabled, so buildRuleGraph still builds
     * references to them.
     */
    public boolean isEnabled(String ruleName) {
    	RuleInfo ri = findRuleInfo(ruleName);
    	if(ri==null)
    		return true;	//default
    	return ri.isEnabled();
    }
    String normalizeRuleName(String ruleName)
    {
        return Utils.removeBraces(Utils.trim(ruleName), "<" , ">");
    }
    /**
     * Disabling the last enabled rule also disables the grammar, and enabling any rule enables it;
     * this is checked before the rule's own flag changes, so the rule being disabled is skipped.
     */
    public void setEnabled(String ruleName, boolean enabled) throws IllegalArgumentException {
    	// Unknown names throw; private rules are accepted as well, despite the message.
    	RuleInfo ri = findRuleInfo(ruleName);
    	if(ri==null)
    		throw new IllegalArgumentException("Rule " +ruleName
    			+" not found, or not public");
    	if(!enabled) {
        	String[] allRuleNames = listRuleNames();
            boolean allDisabled = true;
            for(int i = 0; i < allRuleNames.length; i++) {
            	if(isEnabled(allRuleNames[i]) && findRuleInfo(allRuleNames[i]) != ri) {
            		allDisabled = false;
            		break;
            	}
            }
            if(allDisabled) {
            	grammarEnabled = false;
            }        		
    	}
    	else {	//going enabled
    		grammarEnabled = true;
    	}
    	boolean wasEnabled = ri.isEnabled();
    	// Returns before needsCompile when the flag would not change, yet grammarEnabled has
    	// already been updated above.
    	if((wasEnabled && enabled) || (!wasEnabled && !enabled))
    		return;// no change
    	needsCompile = true;
    	ri.setEnabled(enabled);
    }
    public void setEnabled(String[] ruleNames, boolean enabled) throws IllegalArgumentException {
        for(int i=0; i<ruleNames.length; i++)
            setEnabled(ruleNames[i], enabled);
    }
    /**
     * Private rules keep their own flags; only public rules follow the grammar.
     */
    public void setEnabled(boolean enabled) {	//also sets every public rule
    	super.setEnabled(enabled);
    	String[] names = listRuleNames();
    	for(int i=0; i<names.length; i++) {
    		if(!isRulePublic(names[i]))
    			continue;
    		setEnabled(names[i], enabled);
    	}
    }
    public boolean isRulePublic(String ruleName)
    {
        ruleName = normalizeRuleName(ruleName);
        return publicRules.containsKey(ruleName);
    }
    /**
     * Returns null until an import has been added or removed.
     */
    public RuleName[] listImports() {
        return importArray;
    }
    /**
     * Returns public names first, then private ones.
     */
    public String[] listRuleNames() {	//public and private rule names
        Vector pubs = null;
        if(publicRules!=null) pubs = Utils.getVectorOfKeys(publicRules);
        
        if(privateRules!=null) {
            if(pubs==null)
                pubs = Utils.getVectorOfKeys(privateRules);
            else
                pubs = Utils.addVectors(pubs, Utils.getVectorOfKeys(privateRules));
        }
        String[] ret = new String[pubs.size()];
        pubs.copyInto(ret);
        return ret;
    }
    public RuleParse parse(String text, String rulename) throws GrammarException {
        return this.parse(text, rulename, new RuleParser(this, null));
    }
    /**
     * With a null rule name, each enabled rule is tried in listRuleNames order. Normally the first
     * match is returned, or null if no rule matches. With unique guesses accepted, a result is
     * returned only when exactly one rule matches, so text matched by two rules yields null.
     */
    public RuleParse parse(String text, String rulename, RuleParser parser) throws GrammarException {
    	RuleParse result = null;
        if(rulename == null) {
            parseResults = new Vector();
            String[] ruleNames = listRuleNames();
            int i;
            for(i=0; i<ruleNames.length; i++)
            	if(this.isEnabled(ruleNames[i]))
	                if((result=parser.parseText(text, ruleNames[i], uniqueGuessesAccepted))!=null) {
	                	if(!uniqueGuessesAccepted)
	                		break;	//only stop at first one if not unique guesses
		            	parseResults.add(result);
	                }
            if(uniqueGuessesAccepted) {	//check for unique guess count
        		if(parseResults.size() != 1)
            		return null;
            	else
            		return (RuleParse)parseResults.elementAt(0);	//single guess is good one
        	}
            return result;		//first one is OK
        }
        result = parser.parseText(text, rulename, uniqueGuessesAccepted);
        return result;
    }
    /**
     * Tokens are joined with spaces, e.g. {"a","b"} is parsed as "a b".
     */
    public RuleParse parse(String[] tokens, String rulename) throws GrammarException {
        // The sentence keeps a trailing space after the last token.
        String sentence = "";
        for(int i=0; i<tokens.length; i++) {
            sentence += tokens[i] + " ";
        }
        return parse(sentence, rulename);
    }
    /**
     * Joins the spoken text of each token in alternative alt and parses the result like plain
     * text.
     */
    public RuleParse parse(FinalRuleResult rlRes, int alt, String ruleName) throws GrammarException {
        String sen = "";
	    ResultToken[] rts = rlRes.getAlternativeTokens(alt);
	    for(int i=0; i<rts.length; i++) {
	        sen += rts[i].getSpokenText() + " ";
	    }
        return parse(sen, ruleName);
    }
    /**
     * Removing a name that is not imported still rebuilds importArray and marks the grammar for
     * recompiling.
     */
    public void removeImport(RuleName ruleName) {
        if(imports.size()==0)
            return;
        imports.removeElement(ruleName);
        importArray = new RuleName[imports.size()];
        imports.copyInto(importArray);
        needsCompile = true;
    }
    /**
     * The special names are returned unchanged. Otherwise this grammar and each imported grammar
     * whose name fits the package prefix and simple grammar name are checked for the rule, and a
     * second match throws as ambiguous. If neither has it, the imports are searched. The argument
     * is then rewritten in place to "grammar.rule".
     */
    public RuleName resolve(RuleName ruleName) throws GrammarException {
        if(ruleName.getRuleName().equals("<DICTATION>"))
        	return ruleName;
        if(ruleName.getRuleName().equals("<WILDCARD>"))
        	return ruleName;
        if(ruleName.getRuleName().equals("<NULL>"))
        	return ruleName;
        if(ruleName.getRuleName().equals("<VOID>"))
        	return ruleName;
        String pname = ruleName.getPackageName();
        String gname = ruleName.getSimpleGrammarName();
        String rname = ruleName.getSimpleRuleName();
        RuleGrammar rg = null;
        String name = this.getName(); 
        if(pname==null || name.startsWith(pname+".")) {
            if(gname==null || name.endsWith(gname)) {
                if(this.getRule(rname)!=null) {
                //found it
                    rg = this;
                }
            }
        }
        for(int i=0; i<importedGrammars.size(); i++) {
            RuleGrammar trg = (RuleGrammar)importedGrammars.elementAt(i);
            name = trg.getName();
            if(pname==null || name.startsWith(pname+".")) {
                if(gname==null || name.endsWith(gname)) {
                    if(trg.getRule(rname)!=null) {
                        if(rg!=null) {
                    		GrammarException gex =new GrammarException();
                    		int line = -1;
                    		int charStart = -1;
                    		gex.addDetail(new GrammarSyntaxDetail(getName(), null, ruleName.getRuleName(), null,line, charStart, "Ambiguous rule name: "+ruleName.getRuleName()+" is in "+trg.getName()+" and "+rg.getName()));
                    		throw(gex);
                        }
                    //found it
                        rg = trg;
                    }
                }
            }
        }
        if(rg == null) {
        	//try imports
        	rg = findGrammarForRule(ruleName.getRuleName());
        }
        if(rg == null) {	//rule could not be resolved!
    		GrammarException gex =new GrammarException();
    		int line = -1;
    		int charStart = -1;
    		gex.addDetail(new GrammarSyntaxDetail(getName(), null, ruleName.getRuleName(), null,line, charStart, "Rule could not be resolved: "+ruleName.getRuleName()));
    		throw(gex);
        }
        ruleName.setRuleName(rg.getName()+"."+rname);	//set absolute
        return ruleName;
    }
    public Rule ruleForJSGF(String jsgf) throws GrammarException {
        JSGFParser parser = new JSGFParser(this, jsgf, recognizer, null);
        // The parser reports a problem through getGrammarErrorDetail, which is turned into a
        // thrown GrammarException.
        Rule r = parser.parseRule();
        if(parser.getGrammarErrorDetail()!=null) {
            GrammarException gex =new GrammarException();
            gex.addDetail(parser.getGrammarErrorDetail());
            throw(gex);
        }
        return r;
    }
    /**
     * The new RuleInfo takes the grammar's current enabled flag and replaces any rule of that name
     * in the same table; a rule with the same name in the other table stays.
     */
    public void setRule(String ruleName, Rule rule, boolean isPublic) {
		ruleName = normalizeRuleName(ruleName);
        if(isPublic)
			publicRules.put(ruleName, new RuleInfo(rule, this.grammarEnabled));
        else
			privateRules.put(ruleName, new RuleInfo(rule, grammarEnabled));
        needsCompile = true;
    }
    public void loadCFGGrammarFromFile(String cfgFileName) {
        //This does not load a JSGF!!
        needsCompile = true;	//gotta load the rules
        // Only records the file; compileRules does the actual load, and nothing here clears
        // loadedFromFile afterwards.
        this.cfgFileName = cfgFileName;
        this.loadedFromFile = true;
    }
}
