/*
 * Turns a calendar event's subject, location and description into dial-in data: phone numbers,
 * conference codes and leader pins, plus flags marking gateway-style and Genesys-style calls. All
 * work happens in the constructor. It replaces "%20" with spaces, keeps lowercased copies of the
 * text, runs the user's custom regexes first and then, unless they found something while
 * customRegexRulez is set, a fixed chain of built-in extractors. Codes and pins pass through
 * addConfCodeItem and addLeaderPinItem, which filter by length and skip duplicates, while each
 * extractor appends phone numbers straight to phoneNumRetrievedList. Prefix lists and allowed
 * lengths come from static settings on EventEntries, and the custom regexes and compiled prefix
 * patterns are static here and shared by all instances.
 */
package com.ixneria.ccd.bean;

import android.content.Context;
import android.text.TextUtils;

import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.Log;
import com.ixneria.ccd.ToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Results live in public fields: three ";"-joined strings, their backing lists and two call-type
 * flags, all filled in before the constructor returns.
 */
public class EventEntry {
    public static final String TAG = "EventEntry";
    public String id;
    public String subject;
    /**
     * Lowercased copy taken after the %20 replacement; it stays null when the field is null. Most
     * prefix searches run against these copies rather than the original text.
     */
    private String subjectLowercased;
    public Date timeFrom;
    public Date timeTo;
    public String description;
    private String descriptionLowercased;
    public String location;
    private String locationLowercased;
    /**
     * ";"-joined conference codes. On the built-in path it is rebuilt from confCodeRetrievedList
     * and then extended in step with it. When the custom-regex shortcut is taken and no code was
     * found, it stays null.
     */
    public String confCodeRetrieved;
    public boolean customRegexRulez = false;

    public static final String ID = "id";
    public static final String SUBJECT = "subject";
    public static final String TIME_FROM = "timeFrom";
    public static final String CONF_CODE_RETRIEVED = "confCodeRetrieved";
    public static final String LEADER_PIN_RETRIEVED = "leaderPinRetrieved";
    public static final String PHONE_NUM_RETRIEVED = "phoneNumRetrieved";
    /**
     * Joins the codes, the pins and the phone numbers into their single-string forms.
     */
    public static final String SEPARATOR = ";";
    public static final String EMPTY_VALUE = "";
    /**
     * generateConfCode and retrieveSpecialStyleData compare with ">", so codes there need at least
     * 4 digits. The wide search compares the raw text with "<", so 3 characters pass.
     */
    public static final int MIN_CONF_CODE_LENGTH = 3;
    /**
     * The wide, US and UK searches drop numbers shorter than 6 characters.
     * retrieveSpecialStyleData uses ">" and needs at least 7.
     */
    public static final int MIN_PHONE_LENGTH = 6;
    /**
     * Only addConfCodeItem adds to this list, so every entry is digits only and appears once.
     */
    public ArrayList<String> confCodeRetrievedList;
    /**
     * Static, yet every constructor replaces both lists. generateConfCode records each configured
     * prefix it met in location or description, and findWideSearchData reads them later in the
     * same constructor.
     */
    private static ArrayList<String> confCodePrefixesInLocation;
    private static ArrayList<String> confCodePrefixesInDescription;
    /**
     * Set once in the constructor from findNumbersPattern; they gate the per-field regex and
     * prefix searches.
     */
    private boolean subjectContainsNumbers = false;
    private boolean descriptionContainsNumbers = false;
    private boolean locationContainsNumbers = false;
    public String phoneNumRetrieved;
    /**
     * Filled by every extractor and by custom regexes. The constructor joins it into
     * phoneNumRetrieved as its last step.
     */
    public ArrayList<String> phoneNumRetrievedList;
    /**
     * Only addLeaderPinItem adds to this list, so each entry appears once and holds only digits
     * and dots.
     */
    public ArrayList<String> leaderPinRetrievedList;

    /**
     * Wide-search patterns cached by prefix text. The first constructor creates the map, and
     * findWideSearchData relies on that.
     */
    private static HashMap<String, Pattern> compiledConfCodePrefixesPatterns;
    /**
     * Phone-prefix patterns cached by prefix text. Pattern.compile throws before put, so a prefix
     * that fails to compile is never stored and is retried, with another toast, for each entry.
     */
    private static HashMap<String, Pattern> compiledPhoneNumberPrefixesPatterns = new HashMap<String, Pattern>();

    /**
     * ";"-joined leader pins, built the same way as confCodeRetrieved; it stays null on the
     * custom-regex shortcut when no pin was found.
     */
    public String leaderPinRetrieved;
    /**
     * retrieveLeaderPin accepts pins of at least this length, while retrieveSpecialStyleData needs
     * one more digit because it compares with ">".
     */
    public static final int MIN_LEADER_PIN_LENGTH = 3;

    /**
     * Appended to a user prefix. Group 1 eats separators, and group 2 is the number: an optional
     * "+", a digit, then 4 to 20 digits, spaces, slashes, dots, dashes or parentheses.
     */
    public static final String PATTERN_SUFFIX_PHONE_NUM = "([: -]*)([+]?[0-9][0-9 /.\\-() ]{4,20})";
    /**
     * The two halves wrap a conference-code prefix quoted with \Q...\E: a phone-like run, the
     * literal prefix, up to two spaces, colons or dashes, then 1 to 15 code digits.
     */
    private static final String patternWidePart1 = "[+]?[0-9][0-9 () ]{1,20}\\Q";
    private static final String patternWidePart2 = "\\E[ :-]{0,2}[0-9]{1,15}";
    private static final Pattern findNumbersPattern = Pattern.compile("[0-9]*");

    /**
     * Group 1 is an optional "+" and 7 to 10 digits, then an optional "," or "p", then group 2
     * with 4 to 8 digits. The empty third group meets the three-group rule of
     * runRegExPatternAgainstField.
     */
    private static final Pattern PATTERN_IPHONE = Pattern.compile("([+]?[0-9]{7,10})[,p]?([0-9]{4,8})()");
    /**
     * Matches "800-555-0199,,123456": a dashed US number, one to three commas, then up to 15
     * digits, spaces or dashes for the code.
     */
    public static final Pattern patternUS = Pattern.compile("[0-9][0-9][0-9]-[0-9][0-9][0-9]-[0-9][0-9][0-9][0-9],{1,3}[0-9 -]{1,15}");
    /**
     * Matches "+44 (0)20 7946 0000,,123456#": a number with spaces, dashes or parentheses, one to
     * four commas, code digits and a closing "#".
     */
    public static final Pattern patternUK = Pattern.compile("[+]?[0-9][0-9 \\-() ]{4,20},{1,4}[0-9]{1,15}#");

    /**
     * Group 1 is the dashed access number, and the two empty groups keep the three-group shape
     * that runRegExPatternAgainstField needs.
     */
    public static final Pattern patternGenesys = Pattern.compile("Access number: ([0-9]-[0-9][0-9][0-9]-[0-9][0-9][0-9]-[0-9][0-9][0-9][0-9])()()");

    /**
     * Group 1 is a number inside a bare <a> tag. Group 2 lazily takes the rest of that paragraph
     * and is not read.
     */
    public static final Pattern patternTeamsPhoneNumbers = Pattern.compile("<p><a>([+]?[0-9][0-9 \\-() ]{4,20})</a>(.*?)</p>");
    /**
     * Takes the digits after "ConferenceID:" up to the "# </p>" closing.
     */
    public static final Pattern patternTeamsConferenceId = Pattern.compile("<p>ConferenceID:([+ ]?[0-9][0-9 \\-() ]{4,20})# </p>");

    /**
     * Group 1 is the dial-in number, and group 2 is the PIN, which parseGoogleMeeting stores as a
     * conference code, not as a leader pin.
     */
    public static final Pattern patternGoogleMeeting = Pattern.compile("<p><a>([+ ]?[0-9][0-9 \\-() ]{4,20})</a> \\(PIN: ([0-9]{4,20})\\)</p>");

    /**
     * Static and shared by all entries; null until refreshCustomRegexps gets a non-null string.
     * Matches count only when a pattern has exactly three groups: phone, code, pin.
     */
    public static ArrayList<Pattern> customRegExps;

    /**
     * Set by checkForGenesysService when a retrieved code appears between asterisks in the
     * description.
     */
    public boolean isGenesysCall = false;

    /**
     * Set when the prefix, wide, US, UK or special-style searches accept data, or when a regex
     * match adds a new phone number.
     */
    public boolean isDirectGatewayCall = false;

    public static final String IS_GENESYS = "isGenesys";
    public static final String IS_DIRECT_GATEWAY_CALL = "isDirectGatewayCall";
    public static final String IS_GENESYS_TRUE = "YES";

    private void runIphoneCheck() {
        runRegex(PATTERN_IPHONE);
    }

    /**
     * Runs each configured phone prefix, used raw as a regex, against one lowercased field. Only
     * the first match per prefix is taken, and a new number sets isDirectGatewayCall.
     */
    private void findPhoneNumbersWithDefinedPrefixes(String fieldValue) {
        // With no prefixes configured nothing is compiled or searched.
        if (EventEntries.phoneNumPrefixes == null || EventEntries.phoneNumPrefixes.size() <= 0) {
            return;
        }

        for (String prefix : EventEntries.phoneNumPrefixes) {
            try {
                if (!compiledPhoneNumberPrefixesPatterns.containsKey(prefix)) {
                    Pattern prefixPattern = Pattern.compile(prefix + PATTERN_SUFFIX_PHONE_NUM);
                    compiledPhoneNumberPrefixesPatterns.put(prefix, prefixPattern);
                }

                Pattern pattern = compiledPhoneNumberPrefixesPatterns.get(prefix);
                if (pattern != null) {
                    Matcher myMatcher = pattern.matcher(fieldValue);
                    if (myMatcher.find()) {
                        // Group 2 is the number only while the prefix has no capturing groups of
                        // its own; any group inside the prefix shifts the numbering.
                        String plainStringPhoneNum = GenericHelper.sanitizePhoneNumber(myMatcher.group(2));
                        if (!phoneNumRetrievedList.contains(plainStringPhoneNum)) {
                            phoneNumRetrievedList.add(plainStringPhoneNum);
                            isDirectGatewayCall = true;
                        }
                    }

                }
            } catch (Exception ex) {
                // A failing prefix shows a toast and the loop moves on, so one bad prefix does not
                // stop the rest.
                ToastHelper.show("Error with prefix:" + prefix + " - " + ex.getMessage());
            }
        }

    }

    /**
     * Marks the entry as Genesys when the description holds any retrieved code wrapped in
     * asterisks, e.g. code "123456" and text "*123456*". It reads confCodeRetrievedList, so it
     * must run after every code extractor.
     */
    private void checkForGenesysService() {
        try {
            for (String codeRetrieved : confCodeRetrievedList) {
                if (description != null && description.contains("*" + codeRetrieved + "*")) {
                    isGenesysCall = true;
                    break;
                }
            }
        } catch (Exception ex) {


        }
    }

    /**
     * Rebuilds the shared custom-regex list from one string whose entries are separated by
     * "<--SEP-->". A null string leaves the current list untouched.
     */
    public static void refreshCustomRegexps(String customRegExpString, Context context) {
        if (customRegExpString != null) {
            String[] allSubRegEx = customRegExpString.split("<--SEP-->");

            // The list is replaced before any entry is compiled, so patterns from an earlier call
            // are dropped even if every new entry fails.
            customRegExps = new ArrayList<Pattern>();
            if (allSubRegEx == null || allSubRegEx.length <= 0) {
                return;
            }

            for (int n = 0; n < allSubRegEx.length; n++) {
                String regExEntry = allSubRegEx[n];
                // Empty entries, such as those from two separators in a row, are skipped.
                if (!"".equals(regExEntry)) {
                    try {
                        customRegExps.add(Pattern.compile(regExEntry));
                    } catch (Exception ex) {
                        // A pattern that fails to compile is reported by toast and left out, and
                        // the remaining entries still load.
                        ToastHelper.show("Error in regex:" + regExEntry + " - " + ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Applies one pattern to subject, location and description in that order, each only when its
     * contains-numbers flag is set. It logs the time taken at debug level.
     */
    private void runRegex(Pattern regExToTest) {

        long st = System.currentTimeMillis();

        // Each field has its own try, so an error in one field still lets the other fields run.
        try {
            if (subjectContainsNumbers)
                runRegExPatternAgainstField(regExToTest, subject);
        } catch (Exception ex) {
            ToastHelper.show("Error with regex '" + regExToTest + "' - " + ex.getMessage());
        }
        try {
            if (locationContainsNumbers)
                runRegExPatternAgainstField(regExToTest, location);
        } catch (Exception ex) {
            ToastHelper.show("Error with regex '" + regExToTest + "' - " + ex.getMessage());
        }

        try {
            if (descriptionContainsNumbers)
                runRegExPatternAgainstField(regExToTest, description);
        } catch (Exception ex) {
            ToastHelper.show("Error with regex '" + regExToTest + "' - " + ex.getMessage());
        }

        long en = System.currentTimeMillis();

        Log.d(TAG, "runRegex took " + (en - st) + " ms for " + regExToTest.pattern());
    }


    /**
     * Runs every custom regex over the fields. Hits land in the instance lists, which the
     * constructor inspects right after.
     */
    private boolean runCustomRegexp() {
        if (customRegExps == null)
            return false;

        for (Pattern customRegExp : customRegExps) {
            runRegex(customRegExp);
        }

        return false;
    }

    /**
     * Does all the extraction. Null fields are tolerated: the steps below check for null or run
     * inside a try.
     */
    public EventEntry(String id, String subject, Date timeFrom, Date timeTo, String description, String location, boolean customRegexRulez) {
        this.customRegexRulez = customRegexRulez;
        // These static prefix lists are emptied here, so they only ever describe the entry under
        // construction.
        confCodePrefixesInLocation = new ArrayList<String>();
        confCodePrefixesInDescription = new ArrayList<String>();
        phoneNumRetrievedList = new ArrayList<String>();

        // Created on first construction. findWideSearchData uses it without a null check.
        if (compiledConfCodePrefixesPatterns == null)
            compiledConfCodePrefixesPatterns = new HashMap<String, Pattern>();

        this.id = id;
        this.subject = subject;
        // The subject parameter itself is reassigned, so later checks on subject in this
        // constructor see the replaced text.
        if (this.subject != null) {
            subject = subject.replace("%20", " ");
            this.subject = subject;
        }
        if (this.subject != null) {
            subjectLowercased = this.subject.toLowerCase();
        }
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.description = description;
        if (this.description != null) {
            this.description = this.description.replace("%20", " ");
        }
        if (this.description != null) {
            descriptionLowercased = this.description.toLowerCase();
        }
        this.location = location;
        if (this.location != null) {
            this.location = this.location.replace("%20", " ");
        }
        if (this.location != null) {
            locationLowercased = this.location.toLowerCase();
        }

        // Both lists must exist before runCustomRegexp, because custom hits go through
        // addConfCodeItem and addLeaderPinItem.
        this.confCodeRetrievedList = new ArrayList<String>();
        this.leaderPinRetrievedList = new ArrayList<String>();

        if (subject != null) {
            subjectContainsNumbers = findNumbersPattern.matcher(subjectLowercased).find();
        }

        if (description != null) {
            descriptionContainsNumbers = findNumbersPattern.matcher(descriptionLowercased).find();
        }

        if (location != null) {
            locationContainsNumbers = findNumbersPattern.matcher(locationLowercased).find();
        }

        // Custom regexes run before any built-in step, so the check below can tell whether they
        // produced anything.
        try {
            runCustomRegexp();
        } catch (Exception ex) {
            System.out.println("Custom regexp exception:" + ex);
        }
        boolean customRegexForceHappened = false;
        //if we have some data extracted from custom regexps - if we run the regular code execution might lose information - so here we skip the regular code execution
        if ((phoneNumRetrievedList != null && phoneNumRetrievedList.size() > 0) ||
                (confCodeRetrievedList != null && confCodeRetrievedList.size() > 0)) {
            customRegexForceHappened = true;
        }

        // With customRegexRulez set, a custom-regex hit skips every built-in extractor. The joined
        // phone string is still built at the end. Otherwise the joined code and pin strings are
        // built from their lists, which keep what the custom regexes found.
        if (customRegexForceHappened && customRegexRulez) {
            System.out.println("Custom regex force takes place");
        } else {
            // The returned string is ignored. The codes reach confCodeRetrievedList through
            // addConfCodeItem, and this call also fills the prefix lists that the wide search
            // needs further down.
            generateConfCode();
            this.confCodeRetrieved = TextUtils.join(SEPARATOR, this.confCodeRetrievedList);

            // Inside the constructor, location and description name the parameters. This call and
            // the later US, UK, Teams, Google and Genesys checks therefore get the text before the
            // %20 replacement, while the parse methods read the fields. Numbers are appended as
            // returned, with no contains check.
            this.phoneNumRetrievedList.addAll(GenericHelper.detectPhoneNumber(location));

            // As with generateConfCode, the return value is ignored and the join below reads
            // leaderPinRetrievedList.
            retrieveLeaderPin();
            this.leaderPinRetrieved = TextUtils.join(SEPARATOR, this.leaderPinRetrievedList);

            if (description != null && description.indexOf("Microsoft Teams") > 0) {
                parseMicrosoftTeamsInvite();
            }

            if (description != null && description.indexOf("meet.google.com") > 0) {
                parseGoogleMeeting();
            }

            // The "x" style is tried first. The "#" style runs only if still no code has been
            // found.
            if (confCodeRetrievedList.size() == 0) {
                retrieveSpecialStyleData('x');
            }

            if (confCodeRetrievedList.size() == 0) {
                retrieveSpecialStyleData('#');
            }

            // Location goes through the US and UK patterns only when its flag is set, while the
            // description always does, each inside its own try.
            if (locationContainsNumbers) {
                findUSStyleData(location);
                findUKStyleData(location);
            }

            try {
                findUSStyleData(description);
            } catch (Exception ex) {

            }
            try {
                findUKStyleData(description);
            } catch (Exception ex) {

            }

            // The wide search runs only when generateConfCode met a prefix in that field.
            // Description prefixes are recorded only when the location gave no code.
            if (confCodePrefixesInDescription.size() > 0 && descriptionContainsNumbers) {
                try {
                    findWideSearchData(descriptionLowercased, confCodePrefixesInDescription);
                } catch (Exception ex) {

                }
            }

            if (confCodePrefixesInLocation.size() > 0 && locationContainsNumbers) {
                try {
                    findWideSearchData(locationLowercased, confCodePrefixesInLocation);
                } catch (Exception ex) {

                }
            }

            // The Genesys access-number pattern is tried only when a code found by the earlier
            // steps appears in asterisks in the description.
            checkForGenesysService();
            if (isGenesysCall) {
                try {
                    runRegExPatternAgainstField(EventEntry.patternGenesys, description);
                } catch (Exception ex) {

                }
            }

            // Defined phone prefixes run against the lowercased copy of each field, so they add
            // numbers on top of what the earlier steps found.
            if (subjectContainsNumbers) {
                try {
                    findPhoneNumbersWithDefinedPrefixes(subjectLowercased);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }

            if (locationContainsNumbers) {
                try {
                    findPhoneNumbersWithDefinedPrefixes(locationLowercased);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }

            if (descriptionContainsNumbers) {
                try {
                    findPhoneNumbersWithDefinedPrefixes(descriptionLowercased);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        // Runs on both paths, so phoneNumRetrieved is set even when the built-in steps were
        // skipped.
        try {
            updatePhoneNumRetrieved();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Takes each "<p><a>number</a> (PIN: digits)</p>" block from the description. The number goes
     * to the phone list and the PIN goes through addConfCodeItem. It does not set
     * isDirectGatewayCall.
     */
    private void parseGoogleMeeting() {
        Matcher matcherGoogleMeeting = patternGoogleMeeting.matcher(description);

        while (matcherGoogleMeeting.find()) {
            // This pattern always has two groups, so every match is used.
            if (matcherGoogleMeeting.groupCount() == 2) {

                //phone
                String localizedPlainStringPhoneNum = GenericHelper.sanitizePhoneNumber(matcherGoogleMeeting.group(1));
                if (!"".equals(localizedPlainStringPhoneNum)) {
                    if (!this.phoneNumRetrievedList.contains(localizedPlainStringPhoneNum)) {
                        this.phoneNumRetrievedList.add(localizedPlainStringPhoneNum);
                    }
                }

                //conference code
                String confCode = GenericHelper.sanitizePhoneNumber(matcherGoogleMeeting.group(2));
                if (!"".equals(confCode)) {
                    confCodeRetrieved = addConfCodeItem(confCodeRetrieved, confCode);
                }

            }
        }
    }

    /**
     * Reads every phone paragraph, then every ConferenceID paragraph, from the description.
     * Numbers are deduplicated into the phone list and IDs go through addConfCodeItem. It does not
     * set isDirectGatewayCall.
     */
    private void parseMicrosoftTeamsInvite() {
        //phone numbers
        Matcher myMatcher = patternTeamsPhoneNumbers.matcher(description);

        while (myMatcher.find()) {
            if (myMatcher.groupCount() == 2) {
                String localizedPlainStringPhoneNum = GenericHelper.sanitizePhoneNumber(myMatcher.group(1));
                if (!"".equals(localizedPlainStringPhoneNum)) {
                    if (!this.phoneNumRetrievedList.contains(localizedPlainStringPhoneNum)) {
                        this.phoneNumRetrievedList.add(localizedPlainStringPhoneNum);
                    }
                }
            }
        }

        //conference code
        myMatcher = patternTeamsConferenceId.matcher(description);

        // Each ConferenceID found adds a code, subject to the exact-length filter in
        // addConfCodeItem.
        while (myMatcher.find()) {
            String confCode = GenericHelper.sanitizePhoneNumber(myMatcher.group(1));
            if (!"".equals(confCode)) {
                this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved, confCode);
            }
        }
    }

    /**
     * Shared worker for custom regexes and the Genesys pattern. Each match is read as group 1
     * phone, group 2 conference code and group 3 leader pin, and a group that sanitizes to empty
     * is ignored.
     */
    private void runRegExPatternAgainstField(Pattern regExPattern, String fieldValue) {
        // An empty field is skipped before any matching.
        if ("".equals(fieldValue))
            return;

        Matcher myMatcher = regExPattern.matcher(fieldValue);
        while (myMatcher.find()) {
            // Patterns with any other group count match without effect, so custom regexes must
            // declare exactly three groups, empty ones included.
            if (myMatcher.groupCount() == 3) {
                String localizedPlainStringPhoneNum = GenericHelper.sanitizePhoneNumber(myMatcher.group(1));
                if (!"".equals(localizedPlainStringPhoneNum)) {
                    if (!this.phoneNumRetrievedList.contains(localizedPlainStringPhoneNum)) {
                        this.phoneNumRetrievedList.add(localizedPlainStringPhoneNum);
                        // Only a newly added number sets the gateway flag; a repeat leaves it as
                        // it was.
                        isDirectGatewayCall = true;
                    }
                }
                String conferenceCode = GenericHelper.sanitizePhoneNumber(myMatcher.group(2));
                if (!"".equals(conferenceCode)) {
                    this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved, conferenceCode);
                }
                String leaderPinRetrieved = GenericHelper.sanitizePhoneNumber(myMatcher.group(3));
                if (!"".equals(leaderPinRetrieved)) {
                    this.leaderPinRetrieved = addLeaderPinItem(this.leaderPinRetrieved, leaderPinRetrieved);
                }
            }

        }
    }


    /**
     * For each prefix, finds "phone prefix code" runs in the field and splits them at the first
     * prefix occurrence. For example, prefix "code:" in "+15551234567 code: 98765" gives tokens
     * "+15551234567 " and " 98765", which yield that phone and code 98765.
     */
    public void findWideSearchData(String inputField, ArrayList<String> prefixesToSearchFor) {
        if (inputField == null)
            return;

        for (String prefix : prefixesToSearchFor) {

            Pattern prefixPattern;
            if (!compiledConfCodePrefixesPatterns.containsKey(prefix)) {
                // The prefix is quoted into the pattern, so regex characters in it match
                // literally.
                prefixPattern = Pattern.compile(patternWidePart1 + prefix + patternWidePart2);
                compiledConfCodePrefixesPatterns.put(prefix, prefixPattern);
            } else {
                prefixPattern = compiledConfCodePrefixesPatterns.get(prefix);
            }
            Matcher myMatcher = prefixPattern.matcher(inputField);
            while (myMatcher.find()) {
                String phoneNumberCombined = myMatcher.group();
                String prefixSpecial = "\\Q" + prefix + "\\E";
                // The limit of 2 splits only at the first prefix, leaving the code part whole.
                String[] tokens = phoneNumberCombined.split(prefixSpecial, 2);
                if (tokens.length == 2) {
                    String plainStringPhoneNum = GenericHelper.sanitizePhoneNumber(tokens[0]);

                    // Too-short numbers are skipped before anything is stored for this match.
                    if (plainStringPhoneNum.length() < MIN_PHONE_LENGTH)
                        continue;

                    //ConferenceCode
                    String plainStringConferenceCode = tokens[1];

                    // Length is checked on the raw code text, spaces included, before the
                    // separators are removed.
                    if (plainStringConferenceCode.length() < MIN_CONF_CODE_LENGTH)
                        continue;

                    // Removes spaces, commas and dashes one at a time, so " 98-765" becomes
                    // "98765".
                    plainStringConferenceCode = plainStringConferenceCode.replaceAll("[, -]{0,1}", "");

                    if (!phoneNumRetrievedList.contains(plainStringPhoneNum)) {
                        phoneNumRetrievedList.add(plainStringPhoneNum);
                    }

                    this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved, plainStringConferenceCode);
                    isDirectGatewayCall = true;
                }
            }
        }

    }

    /**
     * Collapses the commas and removes spaces and dashes, then splits at the comma. For example,
     * "800-555-0199,,123456" becomes "8005550199,123456", which gives phone 8005550199 and code
     * 123456.
     */
    private void findUSStyleData(String inputField) {

        if (inputField == null)
            return;

        Matcher myMatcher = patternUS.matcher(inputField);
        while (myMatcher.find()) {
            String phoneNumberCombined = myMatcher.group();
            // The pattern allows at most three commas, so these two replacements always leave a
            // single comma.
            phoneNumberCombined = phoneNumberCombined.replaceAll(",,,", ",");
            phoneNumberCombined = phoneNumberCombined.replaceAll(",,", ",");
            phoneNumberCombined = phoneNumberCombined.replaceAll(" ", "");
            phoneNumberCombined = phoneNumberCombined.replaceAll("-", "");
            java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(phoneNumberCombined, ",");
            // Exactly two tokens are needed. A code part made only of spaces and dashes disappears
            // and the match is skipped.
            if (tokenizer.countTokens() == 2) {
                String phoneNumber = tokenizer.nextToken();
                // The length is checked before sanitizing, unlike the UK search, which checks
                // after.
                if (phoneNumber.length() < MIN_PHONE_LENGTH) {
                    continue;
                }
                String conferenceCode = tokenizer.nextToken();
                phoneNumberCombined = GenericHelper.sanitizePhoneNumber(phoneNumber);
                if (!this.phoneNumRetrievedList.contains(phoneNumberCombined)) {
                    this.phoneNumRetrievedList.add(phoneNumberCombined);
                }
                this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved, conferenceCode);
                isDirectGatewayCall = true;
            }
        }

    }

    /**
     * Normalizes a UK-style dial string and splits it at the comma. For example, "+44 (0)20 7946
     * 0000,,123456#" becomes "+442079460000,123456", which gives that phone and code 123456.
     */
    private void findUKStyleData(String inputField) {

        if (inputField == null)
            return;

        Matcher myMatcher = patternUK.matcher(inputField);
        while (myMatcher.find()) {
            String phoneNumberCombined = myMatcher.group();
            phoneNumberCombined = phoneNumberCombined.replace(" ", "");
            // The trunk "(0)" after +44 is dropped along with its parentheses, so the national
            // zero does not end up in the number.
            if (phoneNumberCombined.startsWith("+44(0)")) {
                phoneNumberCombined = phoneNumberCombined.replace("+44(0)", "+44");
            }
            phoneNumberCombined = phoneNumberCombined.replace("(", "");
            phoneNumberCombined = phoneNumberCombined.replace(")", "");

            phoneNumberCombined = phoneNumberCombined.replace("-", "");

            if (phoneNumberCombined.endsWith("#")) {
                phoneNumberCombined = phoneNumberCombined.substring(0, phoneNumberCombined.length() - 1);
            }

            // With up to four commas, ",,,," first becomes ",," and then ",", so one comma is
            // always left.
            phoneNumberCombined = phoneNumberCombined.replaceAll(",,,", ",");
            phoneNumberCombined = phoneNumberCombined.replaceAll(",,", ",");

            java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(phoneNumberCombined, ",");
            if (tokenizer.countTokens() == 2) {
                String phoneNumber = tokenizer.nextToken();

                phoneNumberCombined = GenericHelper.sanitizePhoneNumber(phoneNumber);

                if (phoneNumberCombined.length() < MIN_PHONE_LENGTH) {
                    continue;
                }
                String conferenceCode = tokenizer.nextToken();

                if (!this.phoneNumRetrievedList.contains(phoneNumberCombined)) {
                    this.phoneNumRetrievedList.add(phoneNumberCombined);
                }
                this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved, conferenceCode);
                isDirectGatewayCall = true;
            }
        }

    }

    /**
     * Pull phone number, conference code and leader pin from a location written as
     * "+phone{separator}code{separator}pin"
     */
    private void retrieveSpecialStyleData(char separator) {
        if (this.location != null) {
            String locationTrimmed = this.location.trim();
            if (!"".equals(locationTrimmed)) {
                int indexOfPlus = locationTrimmed.indexOf('+');
                int indexOfSeparator = locationTrimmed.indexOf(separator);
                // The "+" must come before the first separator; otherwise the location is not read
                // in this style.
                if (indexOfPlus > -1 && indexOfSeparator > -1 && indexOfSeparator > indexOfPlus) {
                    String delimetedPhoneNum = GenericHelper.getDelimetedPhoneNum(locationTrimmed, separator);

                    // The separator must still appear after index 0 of the delimited string before
                    // tokens are read.
                    if (delimetedPhoneNum.indexOf(separator) > 0) {
                        StringTokenizer tokenizer = new StringTokenizer(delimetedPhoneNum,
                                String.valueOf(separator));

                        // With two or more tokens, the first is the phone, with "+" put back, and
                        // the second is the code. With only one token this block is skipped, and
                        // that lone token is tried as the pin below.
                        if (tokenizer.countTokens() > 1) {
                            //Phone number = token1
                            String phoneNumberRetrieved = "+" + tokenizer.nextToken();
                            phoneNumberRetrieved = GenericHelper.sanitizePhoneNumber(phoneNumberRetrieved);
                            // A phone needs more than MIN_PHONE_LENGTH characters here and a code
                            // more than MIN_CONF_CODE_LENGTH.
                            if (phoneNumberRetrieved.length() > MIN_PHONE_LENGTH &&
                                    !this.phoneNumRetrievedList.contains(phoneNumberRetrieved)) {
                                this.phoneNumRetrievedList.add(phoneNumberRetrieved);
                            }

                            //ConferenceCode - token2
                            String confCodeRetrieved = tokenizer.nextToken();
                            if (confCodeRetrieved.length() > MIN_CONF_CODE_LENGTH) {
                                this.confCodeRetrieved = addConfCodeItem(this.confCodeRetrieved,
                                        confCodeRetrieved);
                            }
                            // The gateway flag is set once two tokens exist, even if both values
                            // were rejected by length.
                            isDirectGatewayCall = true;

                        }

                        // The next remaining token, if any, is the pin. It needs more than
                        // MIN_LEADER_PIN_LENGTH digits.
                        if (tokenizer.countTokens() > 0) {
                            String pin = tokenizer.nextToken();
                            if (pin.length() > MIN_LEADER_PIN_LENGTH) {
                                this.leaderPinRetrieved = addLeaderPinItem(
                                        this.leaderPinRetrieved, pin);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Joins the phone list with SEPARATOR in list order, e.g. ["+15551234567", "8005550199"] gives
     * "+15551234567;8005550199". An empty or null list gives "".
     */
    private void updatePhoneNumRetrieved() {
        if (this.phoneNumRetrievedList == null || this.phoneNumRetrievedList.size() <= 0) {
            this.phoneNumRetrieved = EMPTY_VALUE;
            return;
        }
        if (this.phoneNumRetrievedList.size() >= 1) {
            this.phoneNumRetrieved = this.phoneNumRetrievedList.get(0);
        }
        for (int i = 1; i < this.phoneNumRetrievedList.size(); i++) {
            this.phoneNumRetrieved += SEPARATOR + this.phoneNumRetrievedList.get(i);
        }
    }

    /**
     * Pull the leader pin
     */
    private String retrieveLeaderPin() {
        // The local string tracks what this method added. The fallback checks below test it, not
        // leaderPinRetrievedList.
        String leaderPinRetrieved = EMPTY_VALUE;
        // leaderPinPrefixes is one string with prefixes separated by ";", each lowercased to match
        // the lowercased fields. Null turns off the pin search. Fields are searched in the order
        // location, description, subject, each only if the earlier ones found nothing.
        if (EventEntries.leaderPinPrefixes == null) {
            return "";
        }
        if (location != null && !EMPTY_VALUE.equals(location)) {
            StringTokenizer tokenizer = new StringTokenizer(
                    EventEntries.leaderPinPrefixes, ";");
            while (tokenizer.hasMoreTokens()) {
                String leaderPinPrefix = tokenizer.nextToken();
                String retrievedLeaderPin = getConfCodeByString(
                        leaderPinPrefix.toLowerCase(), this.locationLowercased, null);
                // Pins of exactly MIN_LEADER_PIN_LENGTH digits are accepted here, and every
                // prefix's pin is kept, not just the first.
                if (retrievedLeaderPin.length() >= MIN_LEADER_PIN_LENGTH) {
                    leaderPinRetrieved = addLeaderPinItem(
                            leaderPinRetrieved, retrievedLeaderPin);
                }
            }
        }
        if (EMPTY_VALUE.equals(leaderPinRetrieved) && description != null
                && !EMPTY_VALUE.equals(description)) {
            StringTokenizer tokenizer = new StringTokenizer(
                    EventEntries.leaderPinPrefixes, ";");
            while (tokenizer.hasMoreTokens()) {
                String leaderPinPrefix = tokenizer.nextToken();
                String retrievedLeaderPin = getConfCodeByString(
                        leaderPinPrefix.toLowerCase(), this.descriptionLowercased, null);
                if (retrievedLeaderPin.length() >= MIN_LEADER_PIN_LENGTH) {
                    leaderPinRetrieved = addLeaderPinItem(
                            leaderPinRetrieved, retrievedLeaderPin);
                }
            }
        }

        if (EMPTY_VALUE.equals(leaderPinRetrieved) && subject != null
                && !EMPTY_VALUE.equals(subject)) {
            StringTokenizer tokenizer = new StringTokenizer(
                    EventEntries.leaderPinPrefixes, ";");
            while (tokenizer.hasMoreTokens()) {
                String leaderPinPrefix = tokenizer.nextToken();
                String retrievedLeaderPin = getConfCodeByString(
                        leaderPinPrefix.toLowerCase(), this.subjectLowercased, null);
                if (retrievedLeaderPin.length() >= MIN_LEADER_PIN_LENGTH) {
                    leaderPinRetrieved = addLeaderPinItem(
                            leaderPinRetrieved, retrievedLeaderPin);
                }
            }
        }

        return leaderPinRetrieved;
    }

    /**
     * Pull the conference code
     */
    private String generateConfCode() {
        // Builds a local string, but what counts is what addConfCodeItem puts in
        // confCodeRetrievedList. If a code is already in that list, the string stays empty and the
        // later fallbacks still run.
        String confCodeRetrieved = "";
        if (EventEntries.confCodePrefixes == null
                || EventEntries.confCodePrefixes.size() == 0) {
            return EMPTY_VALUE;
        }

        if (location != null && !EMPTY_VALUE.equals(location)) {
            try{
                // Only a location that reads as a plain int exactly as written is taken whole.
                // Surrounding spaces, a leading "+", leading zeros or values past int range fail
                // the comparison or throw, and are skipped.
                if(Integer.toString(Integer.parseInt(location)).equals(location.trim())){
                    if(location.trim().length()>MIN_CONF_CODE_LENGTH){
                        confCodeRetrieved=addConfCodeItem(EMPTY_VALUE, location.trim());
                    }
                }
            }catch(Exception e){

            }
        }

        if (location != null && !EMPTY_VALUE.equals(location)) {
            // Each prefix is lowercased to match the lowercased location. Each prefix found is
            // recorded for the wide search even when no code follows it.
            for (String prefix : EventEntries.confCodePrefixes) {
                String retrievedConfCode = getConfCodeByString(prefix.toLowerCase(),
                        this.locationLowercased,
                        confCodePrefixesInLocation);
                if (retrievedConfCode.length() > MIN_CONF_CODE_LENGTH) {
                    confCodeRetrieved = addConfCodeItem(confCodeRetrieved,
                            retrievedConfCode);
                }

            }
        }

        // The description is searched only when the location gave nothing, and its prefixes are
        // recorded for the wide search.
        if (EMPTY_VALUE.equals(confCodeRetrieved) && description != null
                && !EMPTY_VALUE.equals(description)) {
            //if we ddint find the info yet look for it in description
            for (String prefix : EventEntries.confCodePrefixes) {
                String retrievedConfCode = getConfCodeByString(prefix,
                        this.descriptionLowercased,
                        confCodePrefixesInDescription);
                if (retrievedConfCode.length() > MIN_CONF_CODE_LENGTH) {
                    confCodeRetrieved = addConfCodeItem(confCodeRetrieved,
                            retrievedConfCode);
                }
            }
        }

        // The subject is the last fallback, and its prefixes are not recorded.
        if (EMPTY_VALUE.equals(confCodeRetrieved) && subject != null
                && !EMPTY_VALUE.equals(subject)) {
            //if we ddint find the info yet look for it
            for (String prefix : EventEntries.confCodePrefixes) {
                String retrievedConfCode = getConfCodeByString(prefix,
                        this.subjectLowercased, null);
                if (retrievedConfCode.length() > MIN_CONF_CODE_LENGTH) {
                    confCodeRetrieved = addConfCodeItem(confCodeRetrieved,
                            retrievedConfCode);
                }
            }
        }
        return confCodeRetrieved;
    }

    /**
     * Adds a pin to the ";"-joined string and the list unless it is already there. Pins keep
     * digits and dots.
     */
    private String addLeaderPinItem(String existingItems, String newItem) {
        //check to see if the leader pin has the right length
        //ignore if doesnt
        if (EventEntries.exactPinLengths.size() > 0) {
            if (!EventEntries.exactPinLengths.contains(newItem.length())) {
                //not found, but we check if we have a smaller pin
                int closestLengthFound = -1;
                for (Integer acceptablePinLength : EventEntries.exactPinLengths) {
                    if(acceptablePinLength>closestLengthFound && acceptablePinLength<newItem.length()){
                        closestLengthFound=acceptablePinLength;
                    }
                }

                if(closestLengthFound>-1){
                    newItem=newItem.substring(0,closestLengthFound);
                }else {
                    Log.d(TAG, "Rejecting " + newItem + " as pin since it didnt pass the exact test");
                    return existingItems;
                }
            }
        }

        String retValue = existingItems;
        if (!EMPTY_VALUE.equals(newItem)) {
            // The duplicate check runs on the text before stripping, so two raw forms of the same
            // pin can both be stored.
            if (!this.leaderPinRetrievedList.contains(newItem)) {
                if (newItem != null) {
                    newItem = newItem.replaceAll("[^\\d.]", "");
                }
                this.leaderPinRetrievedList.add(newItem);
                if (retValue != null && !EMPTY_VALUE.equals(retValue)) {
                    retValue += SEPARATOR + newItem;
                } else {
                    retValue = newItem;
                }
            }
        }

        return retValue;
    }

    /**
     * Adds a code to the ";"-joined string and to confCodeRetrievedList, keeping digits only and
     * skipping duplicates. The string is extended only when the list grows, so the two stay in
     * step.
     */
    private String addConfCodeItem(String existingItems, String newItem) {
        //check to see if the conference code has the right length
        //ignore if doesnt
        if (EventEntries.exactConfCodeLengths.size() > 0) {
            if (!EventEntries.exactConfCodeLengths.contains(newItem.length())) {
                //not found, but we check if we have a shorter conf code
                int closestLengthFound = -1;
                for (Integer acceptableConfCodeLength : EventEntries.exactConfCodeLengths) {
                    if(acceptableConfCodeLength>closestLengthFound && acceptableConfCodeLength<newItem.length()){
                        closestLengthFound=acceptableConfCodeLength;
                    }
                }

                if(closestLengthFound>-1){
                    newItem=newItem.substring(0,closestLengthFound);
                }else {
                    Log.d(TAG, "Rejecting " + newItem + " as conf code since it didnt pass the exact test");
                    return existingItems;
                }
            }
        }

        String retValue = existingItems;
        if (!EMPTY_VALUE.equals(newItem)) {
            if (!this.confCodeRetrievedList.contains(newItem)) {
                if (newItem != null) {
                    newItem = newItem.replaceAll("[^0-9]+", "");
                }
                // After stripping, "123-456" and "123456" are the same code, so the check repeats
                // here to keep a single copy.
                if (this.confCodeRetrievedList.contains(newItem)) {
                    return retValue;
                }
                this.confCodeRetrievedList.add(newItem);
                if (EMPTY_VALUE.equals(retValue) || retValue == null) {
                    retValue = newItem;
                } else {
                    retValue += SEPARATOR + newItem;
                }
            }
        }

        return retValue;
    }

    /**
     * Returns the digits following the prefix in the value, up to the next letter, '#', '(' or '/'
     */
    private String getConfCodeByString(String prefix, String value, ArrayList<String> confCodePrefixesInText) {
        String retValue = "";
        // Only the first occurrence of the prefix is read. A missing prefix returns "".
        int stringIndex = value.indexOf(prefix);
        if (stringIndex > -1) {
            // The prefix is recorded as soon as it is found, whether or not any digits follow it.
            if (confCodePrefixesInText != null) {
                confCodePrefixesInText.add(prefix);
            }
            String numberCode = "";
            for (int i = (stringIndex + prefix.length()); i < value.length(); i++) {
                char ch = value.charAt(i);
                // Collecting stops at a letter, "#", "(" or "/". Other punctuation and spaces are
                // collected and stripped below.
                if (Character.isLetter(ch) || ch == '#' || ch=='(' || ch=='/') {
                    break;
                }
                numberCode += String.valueOf(ch);
            }
            // For example, prefix "pin:" in "pin: 12-34 # end" collects " 12-34 ", which yields
            // "1234".
            retValue = numberCode.replaceAll("[^\\d]", "");
        }

        return retValue;
    }

    @Override
    public String toString() {
        return "{Event: subject=" + subject + ", timeFrom=" + timeFrom
                + ", timeTo=" + timeTo + ", description=" + description
                + ", location=" + location + ", confCodeRetrieved="
                + confCodeRetrieved + " leaderPinRetrieved="
                + leaderPinRetrieved + ", phoneNumRetrieved="
                + phoneNumRetrieved + ", isDirectGatewayCall:" + isDirectGatewayCall + " isGenesysCall:" + isGenesysCall + "}";
    }
}
