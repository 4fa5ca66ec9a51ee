/*
 * Holds the game's fixed on-screen text as static strings and string arrays. It covers the title,
 * menus, option toggles, mission names and codes, briefings, end-of-game reports, credits,
 * controls, story and objective messages. Nothing here runs any logic. Each array is an ordered
 * list of display lines or menu entries, so an entry's position is its index, and reordering an
 * array changes what every index into it refers to.
 */
package Dordedex;

/**
 * Every field is static, package-private and not final, and there are no methods, so any class in
 * the Dordedex package can read these arrays or change their contents in place. Blank lines are
 * stored as a single space rather than an empty string. Some entries begin with a lowercase b or
 * contain [ or \ characters; these are stored exactly as written, and nothing in this class
 * translates them.
 */
public class GameText {

    static String pressStartText = "PRESS 5 TO PLAY";
    static String copyrightText = "2003 SAMPLE SOFT";

    /**
     * Index 0 is the off label and index 1 the on label, in both this array and the invincibility
     * one. A 0/1 state value therefore picks its own label directly: state 1 gives "SOUND ON".
     */
    static String[] soundOptions = {"SOUND OFF", "SOUND ON"};
    static String[] invincibilityOptions = {"INMUNITY OFF", "INMUNITY ON"};

    /**
     * The single-space entry at index 1 is a blank row. It keeps CONTROLS at index 2, CREDITS at 3
     * and EXIT at 4, and removing it would shift all three down by one.
     */
    static String[] mainMenuItems = {"PLAY", " ", "CONTROLS", "CREDITS", "EXIT"};
    static String[] continueMenuItems = {"CONTINUE", "NEW GAME", "BACK MENU"};
    /**
     * The blank row at index 1 and CONTROLS at index 2 are in the same places as in the main menu.
     * Here EXIT sits at index 3 and SAVE GAME at 4.
     */
    static String[] pauseMenuItems = {"CONTINUE", " ", "CONTROLS", "EXIT", "SAVE GAME"};

    /**
     * The first five entries equal pauseMenuItems in the same order, so indices 0 to 4 mean the
     * same item in both arrays. The extra entries start at index 5: a blank row at 5, FULL ARMY at
     * 6 and NEXT LEVEL at 7.
     */
    static String[] fullPauseMenuItems = {"CONTINUE", " ", "CONTROLS", "EXIT", "SAVE GAME", " ", "FULL ARMY", "NEXT LEVEL"};

    /**
     * The credit count is part of the text as a fixed 9; nothing in this class updates it.
     */
    static String[] informScreen = {
        "INFORM",
        " ",
        "bDORDEDEX X",
        "VEHICLE HX300",
        "DESTROYED[[[",
        " ",
        "CREDITS: 9",
        " ",
        "bCONTINUE?  "
    };

    static String[] failureReport = {
        "REPORT",
        " ",
        "bDORDEDEX X",
        " ",
        "MISSION FAILED\\",
        "VEHICLE HX300",
        "HAS BEEN DESTROYED",
        "AND THE PRISIONERS",
        "HAVE BEEN MOVED",
        "TO AN UNKNOW PLACE[",
        " ",
        "NOT COMPLETING THIS",
        "MISSION HAS BEEN A",
        "GREAT LOSS FOR",
        "THE FEDERATION[",
        " ",
        " ",
        "b ",
        "bEND OF GAME[ ",
        "b ",
        "b "
    };

    /**
     * Index 0 holds "SI" and index 1 holds "NO".
     */
    static String[] yesNoOptions = {"SI", "NO"};

    /**
     * There are nine names because missions 2 and 3 are each split into three parts. missionCodes
     * and missionReports have only five entries each, so the positions line up only at indices 0
     * and 1. At index 2 this array names "MISSION 2[2" while missionCodes gives "MISSION 003".
     */
    static String[] missionNames = {
        "MISSION 1",
        "MISSION 2[1",
        "MISSION 2[2",
        "MISSION 2[3",
        "MISSION 3[1",
        "MISSION 3[2",
        "MISSION 3[3",
        "MISSION 4",
        "MISSION 5"
    };

    static String[] missionCodes = {
        "MISSION 001",
        "MISSION 002",
        "MISSION 003",
        "MISSION 004",
        "MISSION 005"
    };

    static String[] powerOffText = {"POWER OFF    "};

    static String[] cheatModeText = {
        "bCHEAT MODE:",
        "ENABLED[ "
    };

    static String[] creditsText = {
        "bCREDITS",
        " ",
        " ",
        "bMUSIC",
        "ALEX SAMPLE[",
        " ",
        " ",
        "bGRAPHICS",
        "CHRIS EXAMPLE[",
        " ",
        " ",
        "bPROGRAMMING",
        "SAM PLACEHOLDER[",
        " ",
        " ",
        "bDEVELOPED BY",
        "2003 SAMPLE SOFT["
    };

    static String[] controlsText = {
        "bCONTROLS",
        "b ",
        "bKEYS 1\\2\\3:",
        "JUMP[",
        "b ",
        "bKEYS 4 AND 5:",
        "MOVE LEFT",
        "AND RIGHT[",
        "b ",
        "bKEYS 7\\8\\9:",
        "FALL FROM CEILING[",
        "FREE HOSTAGE[",
        "b ",
        "bKEY 5:",
        "SHOOT[",
        "b ",
        "bKEY 0:",
        "CHANGE WEAPON[",
        "b ",
        "bLEFT MENU KEY:",
        "GO TO MENU[",
        "b ",
        "bRIGHT MENU KEY:",
        "SELECT OPTION[",
        "CHANGE WEAPON["
    };

    static String[] storyText = {
        "FEDERATION",
        " ",
        "bDORDEDEX X",
        "MISSION REPORT",
        " ",
        "YEAR 3902",
        " ",
        "DORDEDEX X PLANET",
        " ",
        "DURING THE BATTLE OF",
        "GALGA2\\ A GROUP OF",
        "HUMAN WHERE SENT TO",
        "THE DORDEDEX X PLANET",
        "IN ORDER TO DISABLE",
        "THE POWER GENERATORS",
        "OF ENEMY SHIELDS",
        "BUT THERE WAS A TRAITOR",
        "AMONG THEM WHO",
        "SABOTAGED THE MISSION",
        " AND THE ENEMY",
        "CAPTURED OUR TEAM[",
        " ",
        "WE KNOW THAT THERE",
        "ARE ALREADY PRISIONERS",
        "IN THOSE PLANET\\",
        "ULTRAARCON SHIP",
        "FROM FEDERATION",
        "HAS MANAGED TO GET TO",
        "AMINOIDX PLANET\\",
        "AND HAS LAUNCHED THE",
        "VEHICLE HX300 TO",
        "THE SURFACE[[[",
        " ",
        " ",
        "YOUR MISSION WILL BE",
        "TO DRIVE THE VEHICLE",
        "AND GET THE HOSTAGES",
        "TO TELETRANSPORT THEM",
        "TO THE MOTHER SHIP[",
        " ",
        "YOU MUST DESTROY",
        "ANY ENEMY FORCE THAT",
        "TRIES TO STOP YOU",
        "FROM COMPLETING THE",
        "MISSION[",
        " ",
        "IT IS POSSIBLE THAT",
        "THE ENEMY KNOWS ABOUT",
        "FEDERATIONS PLANS TO",
        "RESCUE THE HUMANS\\ SO",
        "BE AWARE, THEY MIGHT BE",
        "WAITING FOR YOU[",
        " ",
        " ",
        "END OF FILE[[["
    };

    /**
     * Holds one report per mission, five in all, and the rows have different lengths: 9, 12, 16,
     * 10 and 21 lines. Reading any row with a fixed line count taken from another row would run
     * past the end of the shorter ones.
     */
    static String[][] missionReports = {
        {
            "REPORT",
            " ",
            "bDORDEDEX X",
            " ",
            "VEHICLE HX300\\",
            "GO TO THE SURFACE",
            "OF THE PLANET\\",
            "THERE YOU WILL GET",
            "NEW ORDERS["
        },
        {
            "REPORT",
            " ",
            "bDORDEDEX X",
            " ",
            "YOU ARRIVED TO",
            "THE SURFACE\\",
            "NOW YOU MUST FIND AN",
            "UNDERGROUND ENTRANCE[",
            " ",
            "GET ALL THE ITEMS",
            "TO IMPROVE YOUR",
            "WEAPONS["
        },
        {
            "REPORT",
            " ",
            "bDORDEDEX X",
            " ",
            "YOU HAVE ENTERED",
            "TO THE UNDERGROUND",
            "ENEMY BASE[",
            " ",
            "SEARCH ALL HOSTAGES",
            "AND TELETRANSPORT",
            "THEM TO THE FLAGSHIP[",
            " ",
            "TO GO TO THE NEXT",
            "SECTOR YOU MUST",
            "USE THE",
            "TELETRANSPORTERS["
        },
        {
            "REPORT",
            " ",
            "bDORDEDEX X",
            " ",
            "YOU ARE IN THE LAST",
            "SECTOR[",
            " ",
            "FREE YOUR HOSTAGES",
            "AND GO TO THE UPPER",
            "EXIT["
        },
        {
            "REPORT",
            " ",
            "bDORDEDEX X",
            " ",
            "YOU ARE OUTSIDE\\",
            "WE MANAGED TO",
            "TELETRANSPORT ALL",
            "THE HOSTAGES\\",
            "AND NOW YOU[[[[",
            " ",
            "ALERT[[[[",
            "ALERT[[[[",
            "ALERT[[[[",
            " ",
            "WE HAVE DETECTED",
            "THE ENEMY FLAGSHIP",
            "IN THE SURFACE[",
            " ",
            "DESTROY IT BEFORE",
            "IT DESTROYS YOU",
            "OR ESCAPES[[["
        }
    };

    /**
     * Holds 21 messages of one or two lines each. Indices 0 to 11 are objectives and status
     * messages. Indices 12 to 20 are single-line item names, running from MAGMA through EXTRA LIFE
     * to ENERGY.
     */
    static String[][] missionObjectives = {
        {"YOU MUST GET TO THE", "SURFACE OF THE PLANET"},
        {"GET THE BALL TO", "IMPROVE YOUR WEAPONS["},
        {"bHX300 DESTROYED["},
        {"PRESS DOWN TO", "FREE THE HOSTAGES["},
        {"HOSTAGES FREED[ GO TO", "THE TELETRANSPORTER"},
        {"HOSTAGES FREED[", "GO TO THE SURFACE"},
        {"YOU MUST DESTROY ALL", "THE WORMS"},
        {"bJUMP TO THE ENTRANCE"},
        {"THE SHIP FLEES\\ DESTROY", "IT BEFORE IT ESCAPES[[["},
        {"bSHIP DESTROYED!!!"},
        {"YOU MUST GO TO", "THE SURFACE["},
        {"DESTROY THE GUARDIAN", "OF THE ENTRANCE["},
        {"bMAGMA"},
        {"bPLASMA"},
        {"bOPTION"},
        {"bMULTIGUN"},
        {"bSPHERE PURPURE"},
        {"bBLUEMAGMA"},
        {"bMISSILE"},
        {"bEXTRA LIFE"},
        {"bENERGY"}
    };

    static String[] successReport = {
        "FEDERATION",
        " ",
        "REPORT",
        "bAMINOIDX",
        " ",
        "VERY GOOD\\",
        "MISSION COMPLETED[[[",
        " ",
        "YOUR MISSION ENDED",
        "SUCCESFULLY\\",
        "THIS MISSION HAS BEEN",
        "OF VITAL IMPORTANCE",
        "FOR THE FEDERATION\\",
        "DUE TO THIS,",
        "THE FEDERATION HAS",
        "DECIDED TO UPGRADE YOU",
        "AND GIVE YOU",
        "A MEDAL OF HONOR[",
        " ",
        "GOOD LUCK[",
        " ",
        "END OF FILE[[["
    };
}
