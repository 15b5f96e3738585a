/*
 * Holds a fixed table of banks and their branches, built in code, and answers two lookups over it:
 * the distinct bank names, and the branches that belong to one bank. Each Bank object is one
 * branch row, pairing a bank name with a branch name and a branch code. Both public lookups go
 * through the private getBanks. That method rebuilds the whole table on every call, then either
 * returns all of it or filters it by a case-insensitive match on the bank name. No state is kept
 * between calls, so the methods can be called in any order, and each list they return belongs to
 * the caller alone.
 */
package zw.co.buydirect.buydirectpartners.model;

import java.util.ArrayList;

/**
 * One row of the branch table. Rows that share the same name value form one bank's group. toString
 * renders only the branch part of a row, so wherever a row is shown as text, the bank name does
 * not appear and rows from different banks can look alike.
 */
public class Bank {
    /**
     * All three fields are public and non-final, so any holder of a row can change them. name is
     * the grouping key that getBanks compares without regard to case. branchCode is kept as a
     * String so leading zeros survive: "02101" parsed as an int would become 2101. Codes in the
     * table are not all the same width, with four- and five-character values both present, so code
     * must not assume a fixed length.
     */
    public String name, branchName, branchCode;

    @Override
    public String toString() {
        // Builds the text from the branch name and code only, with a space and parentheses. For
        // example, a row built as ("A", "Main", "01") prints as "Main (01)". A null branchName or
        // branchCode is printed as the text "null" by string concatenation rather than throwing.
        return branchName+" ("+branchCode+")";
    }

    /**
     * Stores the three arguments exactly as given, with no trimming, case change or null check.
     * Rows that go into the table must have a non-null name, because getBanks calls
     * equalsIgnoreCase on bank.name when it filters and would throw a NullPointerException on a
     * null one.
     */
    public Bank(String name, String branchName, String branchCode) {
        this.name = name;
        this.branchName = branchName;
        this.branchCode = branchCode;
    }

    /**
     * Returns each bank name once, in the order its first row appears in the table. It asks
     * getBanks for every row by passing "all", then keeps a name only if it is not already in the
     * result. For example, rows named A, A, B, A give [A, B]. The duplicate check uses contains,
     * which compares with exact, case-sensitive equals, unlike the case-insensitive filter in
     * getBanks. Two groups that differed only in letter case would therefore both be listed. Each
     * contains call scans the list so far, which is acceptable for a table of this size.
     */
    public static ArrayList<String> getBankNames(){
        ArrayList<String> bankNames = new ArrayList<>();
        for(Bank bank:getBanks("all")) if(!bankNames.contains(bank.name)) bankNames.add(bank.name);
        return bankNames;
    }

    /**
     * Passes the argument straight to getBanks, so its rules apply here unchanged. A matching
     * name, in any letter case, gives that bank's rows in table order. The word "all", in any
     * case, gives every row of every bank rather than one bank's branches. A null or unknown name
     * gives an empty list, never null.
     */
    public static ArrayList<Bank> getBranchies(String bankName){
        return getBanks(bankName);
    }

    /**
     * Builds the full table afresh and then selects from it. The name argument is either the
     * special word "all", matched without regard to case, which selects every row, or a bank name
     * compared case-insensitively with each row's name. Because the table is rebuilt on every
     * call, callers may sort, trim or modify the returned list without changing what later calls
     * return.
     */
    private static ArrayList<Bank> getBanks(String name){
        // The rows are appended in source order, and that order is kept in every list this class
        // returns. Moving a block of rows therefore changes the order of names from getBankNames
        // and of branches from getBranchies.
        ArrayList<Bank> allBranches = new ArrayList<>();
        // The first group of rows. Its name is the first entry getBankNames returns, because that
        // method lists names in order of their first appearance.
        allBranches.add(new Bank("ZB BANK","FIRST STREET RETAIL","04112"));
        allBranches.add(new Bank("ZB BANK","AVONDALE RETAIL","04113"));
        allBranches.add(new Bank("ZB BANK","PRIVATE BANKING","04114"));
        allBranches.add(new Bank("ZB BANK","CHISIPITE RETAIL","04118"));
        allBranches.add(new Bank("ZB BANK","RETAIL RECOVERIES","04119"));
        allBranches.add(new Bank("ZB BANK","GRANITESIDE RETAIL","04120"));
        allBranches.add(new Bank("ZB BANK","ROWAN MARTIN RETAIL","04122"));
        allBranches.add(new Bank("ZB BANK","BORROWDALE RETAIL","04129"));
        allBranches.add(new Bank("ZB BANK","MSASA RETAIL","04134"));
        allBranches.add(new Bank("ZB BANK","E-CLASS BANKING","04139"));
        allBranches.add(new Bank("ZB BANK","HARARE AIRPORT RET.","04143"));
        allBranches.add(new Bank("ZB BANK","ROTTEN ROW RETAIL","04144"));
        allBranches.add(new Bank("ZB BANK","HARARE AIRPORT CORP.","04147"));
        allBranches.add(new Bank("ZB BANK","CENTRAL WASTE HARARE","04148"));
        allBranches.add(new Bank("ZB BANK","WEST END RETAIL","04151"));
        allBranches.add(new Bank("ZB BANK","ZB BANK RUWA (RETAIL","04152"));
        allBranches.add(new Bank("ZB BANK","DOUGLAS ROAD RETAIL","04157"));
        allBranches.add(new Bank("ZB BANK","FIRST STREET CORP.","04158"));
        allBranches.add(new Bank("ZB BANK","AVONDALE CORPORATE","04159"));
        allBranches.add(new Bank("ZB BANK","CORP. RELATIONS HRE","04160"));
        allBranches.add(new Bank("ZB BANK","CHISIPITE CORPORATE","04163"));
        allBranches.add(new Bank("ZB BANK","CENTRAL SCRIP","04164"));
        allBranches.add(new Bank("ZB BANK","GRANITESIDE CORP.","04166"));
        allBranches.add(new Bank("ZB BANK","BORROWDALE CORPORATE","04168"));
        allBranches.add(new Bank("ZB BANK","MSASA CORPORATE","04171"));
        allBranches.add(new Bank("ZB BANK","AGRI BUSINESS","04175"));
        allBranches.add(new Bank("ZB BANK","ROTTEN ROW CORPORATE","04178"));
        allBranches.add(new Bank("ZB BANK","WEST END CORPORATE","04179"));
        allBranches.add(new Bank("ZB BANK","DOUGLAS ROAD CORP.","04180"));
        allBranches.add(new Bank("ZB BANK","ZB BANK RUWA (COPORA","04183"));
        allBranches.add(new Bank("ZB BANK","BLOCKED ACCOUNTS","04184"));
        allBranches.add(new Bank("ZB BANK","* Msasa Special Br","04199"));
        allBranches.add(new Bank("ZB BANK","FIFE STREET RETAIL","04302"));
        allBranches.add(new Bank("ZB BANK","CENTRAL WASTE BYO","04303"));
        allBranches.add(new Bank("ZB BANK","BELMONT RETAIL","04304"));
        allBranches.add(new Bank("ZB BANK","TRADE FAIR","04305"));
        allBranches.add(new Bank("ZB BANK","JASON MOYO RETAIL","04307"));
        allBranches.add(new Bank("ZB BANK","RETAIL BANKING SOUTH","04359"));
        allBranches.add(new Bank("ZB BANK","FIFE STREET CORP","04370"));
        allBranches.add(new Bank("ZB BANK","BELMONT CORPORATE","04371"));
        allBranches.add(new Bank("ZB BANK","JASON MOYO CORPORATE","04372"));
        allBranches.add(new Bank("ZB BANK","MAPHISA AGENCY RET.","04505"));
        allBranches.add(new Bank("ZB BANK","SHURUGWI BRANCH RET","04506"));
        allBranches.add(new Bank("ZB BANK","MWENEZANA BRANCH","04507"));
        allBranches.add(new Bank("ZB BANK","COLLEEN BAWN RETAIL","04510"));
        allBranches.add(new Bank("ZB BANK","PLUMTREE RETAIL","04511"));
        allBranches.add(new Bank("ZB BANK","VICTORIA FALLS RET.","04515"));
        allBranches.add(new Bank("ZB BANK","JULIASDALE (SUB) RET","04527"));
        allBranches.add(new Bank("ZB BANK","MARONDERA RETAIL","04528"));
        allBranches.add(new Bank("ZB BANK","NYANGA (RETAIL)","04529"));
        allBranches.add(new Bank("ZB BANK","ZB BANK RUSAPE","04530"));
        allBranches.add(new Bank("ZB BANK","MUTARE RETAIL","04532"));
        allBranches.add(new Bank("ZB BANK","ZB BANK BINDURA","04536"));
        allBranches.add(new Bank("ZB BANK","GWERU RETAIL","04537"));
        allBranches.add(new Bank("ZB BANK","ZB BANK NGEZI","04550"));
        allBranches.add(new Bank("ZB BANK","BEIT BRIDGE RETAIL","04555"));
        allBranches.add(new Bank("ZB BANK","KWEKWE RETAIL","04556"));
        allBranches.add(new Bank("ZB BANK","KADOMA RETAIL","04558"));
        allBranches.add(new Bank("ZB BANK","SANYATI RETAIL","04560"));
        allBranches.add(new Bank("ZB BANK","GUTU-MUPANDAWANA RET","04561"));
        allBranches.add(new Bank("ZB BANK","MUROMBEDZI RETAIL","04563"));
        allBranches.add(new Bank("ZB BANK","MASVINGO RETAIL","04564"));
        allBranches.add(new Bank("ZB BANK","CHINHOYI RETAIL","04565"));
        allBranches.add(new Bank("ZB BANK","MOUNT DARWIN RETAIL","04566"));
        allBranches.add(new Bank("ZB BANK","HWANGE RETAIL","04567"));
        allBranches.add(new Bank("ZB BANK","TRIANGLE BRANCH","04568"));
        allBranches.add(new Bank("ZB BANK","ZVISHAVANE BRANCH (R","04569"));
        allBranches.add(new Bank("ZB BANK","MAPHISA AGENCY CORP.","04570"));
        allBranches.add(new Bank("ZB BANK","PLUMTREE CORPORATE","04571"));
        allBranches.add(new Bank("ZB BANK","VICTORIA FALLS CORP.","04572"));
        allBranches.add(new Bank("ZB BANK","MARONDERA CORPORATE","04573"));
        allBranches.add(new Bank("ZB BANK","MUTARE CORPORATE","04574"));
        allBranches.add(new Bank("ZB BANK","GWERU CORPORATE","04575"));
        allBranches.add(new Bank("ZB BANK","MWENEZANA (CORP)","04576"));
        allBranches.add(new Bank("ZB BANK","BEIT BRIDGE CORP.","04577"));
        allBranches.add(new Bank("ZB BANK","KWEKWE CORPORATE","04578"));
        allBranches.add(new Bank("ZB BANK","KADOMA CORPORATE","04579"));
        allBranches.add(new Bank("ZB BANK","SANYATI CORPORATE","04580"));
        allBranches.add(new Bank("ZB BANK","GUTU-MUPANDAWANA COR","04581"));
        allBranches.add(new Bank("ZB BANK","MUROMBEDZI CORPORATE","04582"));
        allBranches.add(new Bank("ZB BANK","MASVINGO CORPORATE","04583"));
        allBranches.add(new Bank("ZB BANK","CHINHOYI CORPORATE","04584"));
        allBranches.add(new Bank("ZB BANK","MOUNT DARWIN CORP.","04585"));
        allBranches.add(new Bank("ZB BANK","JULIASDALE SUB CORP","04586"));
        allBranches.add(new Bank("ZB BANK","HWANGE CORPORATE","04587"));
        allBranches.add(new Bank("ZB BANK","TRIANGLE CORPORATE","04588"));
        allBranches.add(new Bank("ZB BANK","NYANGA CORPORATE","04589"));
        allBranches.add(new Bank("ZB BANK","ZVISHAVANE BRANCH (C","04591"));
        allBranches.add(new Bank("ZB BANK","ZB BANK RUSAPE (CORP","04595"));
        allBranches.add(new Bank("ZB BANK","ZB BANK BINDURA (COR","04596"));
        allBranches.add(new Bank("ZB BANK","ZB BANK NGEZI(CORPOR","04597"));
        allBranches.add(new Bank("ZB BANK","SHURUGWI BRANCH (COR","04598"));
        allBranches.add(new Bank("ZB BANK","COLLEN BAWN CORPORAT","04599"));
        // Within a group, rows are kept in the order they are added, not sorted by code. This row
        // comes last in its group although its code is lower than the codes before it, so it is
        // also returned last.
        allBranches.add(new Bank("ZB BANK","KAROI","04503"));

        // Each new run of rows with a different name starts a new bank group. getBranchies returns
        // only the rows whose name matches, so spelling must be the same on every row of a group
        // apart from letter case.
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Head Office","02101"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","First Street Branch","02112"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Westgate","02119"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Robert Mugabe Road Branch","02121"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Birmingham Road Branch","02128"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","N Mandela  Branch","02132"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Kurima House Branch","02133"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Barclays Bank Chitungwiza","02136"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Highlands Branch","02143"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Pearl House Branch","02144"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Borrowdale Branch","02147"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Harare Central Data Capture","02149"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Foreign Exchange","02150"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Operations Centre","02152"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","University Branch","02153"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Central Cash Depot","02154"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Barclay Card Centre","02155"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Small Business Centre","02156"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Fcda Centre Branch","02157"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Highfields Branch","02163"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Fincor Finance","02164"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Accounting","02171"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Administative","02172"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Internal Audit","02173"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Prestige Banking","02174"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Corporate Banking","02175"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Information Systems Department","02176"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Mechant Banking","02177"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Chief Executives","02178"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Risk Management Division","02179"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Legal Department","02180"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Training Centre","02181"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Projects Office","02182"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Loans Processing","02183"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Operational Risk Management","02184"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Marketing Department","02185"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Msasa Branch","02186"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Sme Centre","02187"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Premier Banking","02189"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Avondale Branch","02190"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Harare Street","02191"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Non-Resident Branch","02197"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Cripps Road Branch","02199"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Main Street Branch Bulawayo","02307"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Jason Moyo Branch Bulawayo","02322"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Belmont Branch Bulawayo","02326"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Nkulumane","02335"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Leopold Takawira Branch Bulawayo","02342"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Savings Centre Bulawayo","02358"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Bulawayo Central Data Capture","02360"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Affluent Centre","02396"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Masvingo Branch","02509"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Kadoma","02510"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Gweru Branch","02511"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Mutare Branch","02513"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Kwekwe Branch","02516"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Bindura","02518"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Gokwe","02520"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Zvishavane","02524"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Chinhoyi Branch","02525"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Marondera Branch","02527"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Rusape","02531"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Redcliff Branch","02539"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Mhangura Branch","02545"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Norton Branch","02548"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Triangle Branch","02592"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Beit Bridge Branch","02593"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Chiredzi Branch","02595"));
        allBranches.add(new Bank("BARCLAYS BANK ZIMBABWE LTD","Victoria Falls Branch","02598"));

        // Codes in this group are four characters wide. Some rows share a code with a neighbouring
        // row, as the first two here do, so a branch code alone does not identify a single row.
        // Any lookup from code back to branch must expect several matches.
        allBranches.add(new Bank("CBZ","CBZ HEAD OFFICE","6100"));
        allBranches.add(new Bank("CBZ","CBZ TREASURY","6100"));
        allBranches.add(new Bank("CBZ","KWAME NKRUMAH BRANCH","6101"));
        allBranches.add(new Bank("CBZ","AVONDALE","6103"));
        allBranches.add(new Bank("CBZ","CRIPPS","6105"));
        allBranches.add(new Bank("CBZ","HIGHFIELD BRANCH","6107"));
        allBranches.add(new Bank("CBZ","SAM NUJOMA BRANCH","6109"));
        allBranches.add(new Bank("CBZ","MUZARABANI SUB-BRANCH","6109"));
        allBranches.add(new Bank("CBZ","SOUTHERTON BRANCH","6110"));
        allBranches.add(new Bank("CBZ","HARARE MAIN S. MACHEL","6111"));
        allBranches.add(new Bank("CBZ","HARARE LAPF CENTRE","6113"));
        allBranches.add(new Bank("CBZ","HARARE CITY CENTRE R. MUGABE","6114"));
        allBranches.add(new Bank("CBZ","PRIVATE BANKING","6115"));
        allBranches.add(new Bank("CBZ","BORROWDALE BRANCH","6116"));
        allBranches.add(new Bank("CBZ","WESTGATE BRANCH","6118"));
        allBranches.add(new Bank("CBZ","SAPPHIRE HOUSE BRANCH","6120"));
        allBranches.add(new Bank("CBZ","HARARE CASH DEPOT","6122"));
        allBranches.add(new Bank("CBZ","HIGHGLEN","6123"));
        allBranches.add(new Bank("CBZ","MSASA","6126"));
        allBranches.add(new Bank("CBZ","NEWLANDS","6129"));
        allBranches.add(new Bank("CBZ","8TH AVENUE BRANCH","6302"));
        allBranches.add(new Bank("CBZ","BULAWAYO CASH DEPOT","6302"));
        allBranches.add(new Bank("CBZ","TSHOLOTSHO SUB-BRANCH","6302"));
        allBranches.add(new Bank("CBZ","BELMONT BRANCH","6303"));
        allBranches.add(new Bank("CBZ","BULAWAYO MAIN STREET","6305"));
        allBranches.add(new Bank("CBZ","BULAWAYO FIFE STREET","6307"));
        allBranches.add(new Bank("CBZ","BULAWAYO FRAMPTON STREET","6309"));
        allBranches.add(new Bank("CBZ","BULAWAYO SOUTH END","6311"));
        allBranches.add(new Bank("CBZ","KWEKWE BRANCH","6503"));
        allBranches.add(new Bank("CBZ","REDCLIFF BRANCH","6518"));
        allBranches.add(new Bank("CBZ","CHITUNGWIZA - MAKONI BRANCH","6504"));
        allBranches.add(new Bank("CBZ","CHITUNGWIZA TOWN CENTRE SUB-BRANCH","6504"));
        allBranches.add(new Bank("CBZ","MUTARE BRANCH","6505"));
        allBranches.add(new Bank("CBZ","CHIMANIMANI SUB-BRANCH","6505"));
        allBranches.add(new Bank("CBZ","BINDURA","6506"));
        allBranches.add(new Bank("CBZ","GOKWE BRANCH","6507"));
        allBranches.add(new Bank("CBZ","NEMBUDZIYA SUB-BRANCH","6507"));
        allBranches.add(new Bank("CBZ","GWERU BRANCH","6508"));
        allBranches.add(new Bank("CBZ","MASVINGO BRANCH","6509"));
        allBranches.add(new Bank("CBZ","NYIKA SUB-BRANCH","6509"));
        allBranches.add(new Bank("CBZ","CHIREDZI BRANCH","6510"));
        allBranches.add(new Bank("CBZ","KARIBA BRANCH","6511"));
        allBranches.add(new Bank("CBZ","CHIRUNDU BRANCH","6511"));
        allBranches.add(new Bank("CBZ","MHANGURA BRANCH","6512"));
        allBranches.add(new Bank("CBZ","BEITBRIDGE BRANCH","6513"));
        allBranches.add(new Bank("CBZ","MARONDERA BRANCH","6514"));
        allBranches.add(new Bank("CBZ","MUREHWA SUB BRANCH","6514"));
        allBranches.add(new Bank("CBZ","CHIVHU BRANCH","6515"));
        allBranches.add(new Bank("CBZ","CHEGUTU","6516"));
        allBranches.add(new Bank("CBZ","CHINHOYI BRANCH","6517"));
        allBranches.add(new Bank("CBZ","KAROI BRANCH","6519"));
        allBranches.add(new Bank("CBZ","GUTU","6520"));
        allBranches.add(new Bank("CBZ","MUTARE MAIN","6521"));
        allBranches.add(new Bank("CBZ","CHIPINGE BRANCH","6523"));
        allBranches.add(new Bank("CBZ","GWANDA","6525"));
        allBranches.add(new Bank("CBZ","RUSAPE BRANCH","6527"));
        allBranches.add(new Bank("CBZ","VICTORIA FALLS BRANCH","6529"));
        allBranches.add(new Bank("CBZ","KADOMA","6530"));
        allBranches.add(new Bank("CBZ","NYANGA","6533"));
        allBranches.add(new Bank("CBZ","ZVISHAVANE","6535"));
        allBranches.add(new Bank("CBZ","NORTON","6537"));

        // Rows in this group are not in code order, and two of them carry the same code under
        // different branch names. Callers that want a sorted or unique list must sort or
        // deduplicate it themselves.
        allBranches.add(new Bank("AGRIBANK","BINDURA","10503"));
        allBranches.add(new Bank("AGRIBANK","MARONDERA","10507"));
        allBranches.add(new Bank("AGRIBANK","HAUNA RURAL BANK (Mutare/Chipinge branch)","10509"));
        allBranches.add(new Bank("AGRIBANK","MUBAIRA RURAL  BANK (N/Mandela) - NORTON BRANCH","10101"));
        allBranches.add(new Bank("AGRIBANK","HEAD QUATERS","10102"));
        allBranches.add(new Bank("AGRIBANK","CHINHOYI","10506"));
        allBranches.add(new Bank("AGRIBANK","GWERU","10506"));
        allBranches.add(new Bank("AGRIBANK","MVURWI","10510"));
        allBranches.add(new Bank("AGRIBANK","WESTGATE","10111"));
        allBranches.add(new Bank("AGRIBANK","MASVINGO","10508"));
        allBranches.add(new Bank("AGRIBANK","GWANDA","10516"));
        allBranches.add(new Bank("AGRIBANK","KAROI","10513"));
        allBranches.add(new Bank("AGRIBANK","GOKWE","10512"));
        allBranches.add(new Bank("AGRIBANK","CHIREDZI","10518"));

        // The same code appears here on two rows with different branch names. toString would show
        // both branch names, but anything keyed on branchCode alone would treat the two rows as
        // one.
        allBranches.add(new Bank("BancABC","Herigate Branch","21125"));
        allBranches.add(new Bank("BancABC","Mount Pleasant","21120"));
        allBranches.add(new Bank("BancABC","Heritage House","21125"));
        allBranches.add(new Bank("BancABC","Msasa","21108"));
        allBranches.add(new Bank("BancABC","TSF","21109"));
        allBranches.add(new Bank("BancABC","Graniteside","21115"));
        allBranches.add(new Bank("BancABC","Jason Moyo (Bulawayo)","21301"));
        allBranches.add(new Bank("BancABC","Manica Centre (Mutare)","21504"));
        allBranches.add(new Bank("BancABC","Hwange","21505"));
        allBranches.add(new Bank("BancABC","Chiredzi","21506"));
        allBranches.add(new Bank("BancABC","Kwekwe","21507"));
        allBranches.add(new Bank("BancABC","Ngezi","21509"));
        allBranches.add(new Bank("BancABC","Gweru","21510"));
        allBranches.add(new Bank("BancABC","Beitbridge","21511"));
        allBranches.add(new Bank("BancABC","Zvishavane","21512"));
        allBranches.add(new Bank("BancABC","Checheche","21513"));
        allBranches.add(new Bank("BancABC","Hotsprings","21514"));
        allBranches.add(new Bank("BancABC","Redcliff","21515"));
        allBranches.add(new Bank("BancABC","Victoria Falls","21516"));
        allBranches.add(new Bank("BancABC","Masvingo","21519"));
        allBranches.add(new Bank("BancABC","Bindura","21520"));

        // A group with a single row: getBranchies for this name returns a one-element list whose
        // only entry is a catch-all branch label instead of a real branch. The same single-row
        // pattern repeats for several later groups.
        allBranches.add(new Bank("CABS","ALL BRANCHES","24000"));

        allBranches.add(new Bank("Ecobank","All Branches","26000"));

        // These codes start with a zero, which is one place where storing codes as strings
        // matters. A numeric field would drop the leading zero and print "8101" instead of
        // "08101".
        allBranches.add(new Bank("FBC Bank","Samora Machel","08101"));
        allBranches.add(new Bank("FBC Bank","Nelson Mandela","08102"));
        allBranches.add(new Bank("FBC Bank","Southerton","08103"));
        allBranches.add(new Bank("FBC Bank","Private Bank Harare","08104"));
        allBranches.add(new Bank("FBC Bank","FBC Centre","08120"));
        allBranches.add(new Bank("FBC Bank","Msasa","08121"));
        allBranches.add(new Bank("FBC Bank","Jason Moyo","08305"));
        allBranches.add(new Bank("FBC Bank","Private Bank Bulawayo","08317"));
        allBranches.add(new Bank("FBC Bank","Zvishavane","08508"));
        allBranches.add(new Bank("FBC Bank","Mutare","08509"));
        allBranches.add(new Bank("FBC Bank","Gweru","08510"));
        allBranches.add(new Bank("FBC Bank","Chinhoyi","08511"));
        allBranches.add(new Bank("FBC Bank","Vic Falls","08512"));
        allBranches.add(new Bank("FBC Bank","Kwekwe","08513"));
        allBranches.add(new Bank("FBC Bank","Masvingo","08514"));

        allBranches.add(new Bank("FBC BUILDING SOCIETY","ALL BRANCHES","28000"));

        allBranches.add(new Bank("MBCA","Head Office","18100"));
        allBranches.add(new Bank("MBCA","99 Jason Moyo Branch","Harare"));
        allBranches.add(new Bank("MBCA","Belmont Branch","Bulawayo"));
        allBranches.add(new Bank("MBCA","Mutare Branch","18103"));
        allBranches.add(new Bank("MBCA","Southerton Branch","Harare"));
        allBranches.add(new Bank("MBCA","Leopold Takawira Ave Branch","Bulawayo"));

        // The last row of this group has a lower code than the rows above it. Returned branches
        // follow the insertion order shown here, not numeric code order.
        allBranches.add(new Bank("Metropolitan","Central ave","09101"));
        allBranches.add(new Bank("Metropolitan","Belgravia","09103"));
        allBranches.add(new Bank("Metropolitan","Machipisa","09104"));
        allBranches.add(new Bank("Metropolitan","Jason Moyo","09105"));
        allBranches.add(new Bank("Metropolitan","Sam Nujoma","09106"));
        allBranches.add(new Bank("Metropolitan","Kwame Nkrumah","09107"));
        allBranches.add(new Bank("Metropolitan","Bulawayo","09201"));
        allBranches.add(new Bank("Metropolitan","Murewa","09502"));
        allBranches.add(new Bank("Metropolitan","Chitungwiza","09503"));
        allBranches.add(new Bank("Metropolitan","Mutare","09504"));
        allBranches.add(new Bank("Metropolitan","Hot springs","09505"));
        allBranches.add(new Bank("Metropolitan","Southerton","09108"));

        allBranches.add(new Bank("NBS","ALL BRANCHES","32100"));

        allBranches.add(new Bank("NMB","Head Office -Unity Court","11101"));
        allBranches.add(new Bank("NMB","Angwa City","11102"));
        allBranches.add(new Bank("NMB","Eastgate","11104"));
        allBranches.add(new Bank("NMB","Borrowdale","11106"));
        allBranches.add(new Bank("NMB","Msasa","11107"));
        allBranches.add(new Bank("NMB","Southerton","11108"));
        allBranches.add(new Bank("NMB","Joina City","11109"));
        allBranches.add(new Bank("NMB","Bulawayo","11311"));
        allBranches.add(new Bank("NMB","Gweru","11530"));
        allBranches.add(new Bank("NMB","Mutare","11521"));

        allBranches.add(new Bank("POSB","ALL BRANCHES","25000"));

        allBranches.add(new Bank("RBZ","ALL BRANCHES","1101"));

        // Group names in the table mix letter cases, with some fully upper-case and some
        // capitalised words. Because getBanks compares with equalsIgnoreCase,
        // getBranchies("stanbic") and getBranchies("STANBIC") both return this group.
        allBranches.add(new Bank("Stanbic","Samora Machel","03115"));
        allBranches.add(new Bank("Stanbic","Southerton","03120"));
        allBranches.add(new Bank("Stanbic","Nelson Mandela","03101"));
        allBranches.add(new Bank("Stanbic","Bulawayo Main Street","03302"));
        allBranches.add(new Bank("Stanbic","Parklane","03102"));
        allBranches.add(new Bank("Stanbic","Minerva","03125"));
        allBranches.add(new Bank("Stanbic","Msasa","03108"));
        allBranches.add(new Bank("Stanbic","Belgravia","03103"));
        allBranches.add(new Bank("Stanbic","Belmont","03303"));
        allBranches.add(new Bank("Stanbic","Gweru","03503"));
        allBranches.add(new Bank("Stanbic","Westgate","03110"));
        allBranches.add(new Bank("Stanbic","Mutare","03504"));
        allBranches.add(new Bank("Stanbic","Kwekwe","03514"));
        allBranches.add(new Bank("Stanbic","Chitungwiza","03515"));

        allBranches.add(new Bank("STEWARD","ALL BRANCHES","20000"));

        // This group's rows are split into three runs by blank lines, but they all share one name
        // and so form a single group. getBankNames lists the name once, and getBranchies returns
        // all three runs together in source order.
        allBranches.add(new Bank("STANDARD CHARTERED","Avondale","05101"));
        allBranches.add(new Bank("STANDARD CHARTERED","Priority Banking Harare","05102"));
        allBranches.add(new Bank("STANDARD CHARTERED","Westgate","05110"));
        allBranches.add(new Bank("STANDARD CHARTERED","Karigamombe","05124"));
        allBranches.add(new Bank("STANDARD CHARTERED","Borrowdale","05128"));
        allBranches.add(new Bank("STANDARD CHARTERED","Robert Mugabe","05132"));
        allBranches.add(new Bank("STANDARD CHARTERED","Africa Unity Square","05140"));
        allBranches.add(new Bank("STANDARD CHARTERED","Southerton","05148"));
        allBranches.add(new Bank("STANDARD CHARTERED","Highlands","05156"));
        allBranches.add(new Bank("STANDARD CHARTERED","Treasury","05173"));
        allBranches.add(new Bank("STANDARD CHARTERED","Finance Division","05176"));
        allBranches.add(new Bank("STANDARD CHARTERED","Customer Services Centre","05195"));

        // A one-row run inside the same group as the rows above. It is kept in place by insertion
        // order and returned between the first and third runs.
        allBranches.add(new Bank("STANDARD CHARTERED","Bulawayo","05337"));

        // The final run of the last group. Its rows come last in the "all" result and last in this
        // bank's branch list.
        allBranches.add(new Bank("STANDARD CHARTERED","Chivhu","05501"));
        allBranches.add(new Bank("STANDARD CHARTERED","Bindura","05502"));
        allBranches.add(new Bank("STANDARD CHARTERED","Masvingo","05505"));
        allBranches.add(new Bank("STANDARD CHARTERED","Kadoma","05507"));
        allBranches.add(new Bank("STANDARD CHARTERED","Gweru","05509"));
        allBranches.add(new Bank("STANDARD CHARTERED","Kwekwe","05525"));
        allBranches.add(new Bank("STANDARD CHARTERED","Chinhoyi","05537"));
        allBranches.add(new Bank("STANDARD CHARTERED","Mutare","05541"));
        allBranches.add(new Bank("STANDARD CHARTERED","Hwange","05545"));
        allBranches.add(new Bank("STANDARD CHARTERED","Victoria Falls","05549"));
        allBranches.add(new Bank("STANDARD CHARTERED","Mvurwi","05553"));
        allBranches.add(new Bank("STANDARD CHARTERED","Marondera","05558"));
        allBranches.add(new Bank("STANDARD CHARTERED","Rusape","05561"));
        allBranches.add(new Bank("STANDARD CHARTERED","Beitbridge","05659"));
        allBranches.add(new Bank("STANDARD CHARTERED","Mutoko","05571"));
        allBranches.add(new Bank("STANDARD CHARTERED","Chiredzi","05573"));

        // The result list is separate from allBranches. When filtering, it holds only the matching
        // rows. When "all" is requested, it holds copies of the references from allBranches, so
        // the caller never receives the working list itself.
        ArrayList<Bank> bankBranches = new ArrayList<>();
        // The "all" test sits inside the loop, so it is made on the first pass. In that case the
        // whole table is copied at once and the loop stops. For example, with a four-row table,
        // "ALL" gives four rows. Otherwise each row whose name equals the argument, ignoring case,
        // is added in table order. A null argument fails both tests on every row, because
        // equalsIgnoreCase returns false for null, and so it yields an empty list.
        for(Bank bank:allBranches)
            if("all".equalsIgnoreCase(name)){
                // addAll copies every row in one step, so with "all" the result is the complete
                // table in source order. This step does not depend on which row the loop is
                // currently on.
                bankBranches.addAll(allBranches);
                // The break is what keeps "all" from repeating the copy. Without it, addAll would
                // run once per row, and the result would hold the whole table as many times as
                // there are rows.
                break;
            }else if(bank.name.equalsIgnoreCase(name))
                bankBranches.add(bank);

        // The returned list is never null. It is empty when no row's name matches the argument, so
        // callers can test isEmpty() instead of checking for null.
        return bankBranches;
    }
}
