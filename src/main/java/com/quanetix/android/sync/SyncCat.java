package com.quanetix.android.sync;

import java.io.File;
import java.util.ArrayList;

/**
 * One category as the sync handles it: name, version, catCode and metaid from the profile or
 * cats.db, and for a journals category (metaid 0) the journals listed under it. Its database is
 * <catCode>.db in the data dir, which UpdateService downloads; a category's older databases are
 * named z_<name>_<database> (ContentCategory.getDBNAME).
 */
public class SyncCat {
    private final String name;
    private final int version;
    private final int catCode;
    private final int metaID;
    private final String dataDir;
    private final ArrayList<JournalDB> journals = new ArrayList<JournalDB>();

    // a journals category: version, catCode and metaid 0, its journals added with addJournal
    public SyncCat(String name, String packageName, String dataDir, String creatorId) {
        this(name, 0, 0, 0, packageName, dataDir, creatorId);
    }

    public SyncCat(String name, int version, int catCode, int metaID, String packageName, String dataDir, String creatorId) {
        this.name = name;
        this.version = version;
        this.catCode = catCode;
        this.metaID = metaID;
        this.dataDir = dataDir;
    }

    public String getName()    { return name; }
    public int getVersion()    { return version; }
    public int getCatCode()    { return catCode; }
    public int getMetaID()     { return metaID; }

    // as ContentCategory.getIdentifier
    public String getIdentifier() {
        // Example: catCode 12 and version 3 give "12^3".
        return catCode + "^" + version;
    }

    public void addJournal(JournalDB journal) {
        journals.add(journal);
    }

    // true when the profile has another version than storedVersion, or journals to take in
    public boolean updateCheck(int storedVersion) {
        // Example: profile version 5 against stored 5 is no update unless journals were added; 5
        // against 4 is one.
        return version != storedVersion || !journals.isEmpty();
    }

    // the category's database is in the data dir and not empty
    public boolean databaseFileIsOK() {
        // length() is 0 both for a missing file and an empty one, so either counts as not OK.
        return new File(dataDir + catCode + ".db").length() > 0;
    }

    /**
     * Readies the category for its download: the data dir must be able to take its database.
     * The download itself is UpdateService's, once load has marked the category as downloading.
     */
    public boolean update(String creatorId, SyncStatus status, String currDBVersion, String userid) {
        // canWrite is false for a missing dir as well; then nothing is recorded in status.
        if (!new File(dataDir).canWrite())
            return false;
        status.addUpdatedCat(name);
        return true;
    }

    // deletes every database named after the category (its journals' ones for a journals category)
    public void removeAll() {
        File[] files = new File(dataDir).listFiles();
        // listFiles gives null when dataDir is not a readable directory; then nothing is deleted.
        if (files == null)
            return;
        for (File file : files) {
            // A prefix match, so every file beginning z_<name>_ goes, whatever follows it.
            if (file.getName().startsWith(getDBNamePrefix(name)))
                file.delete();
        }
    }

    // deletes the category's database named after it and the creator
    public static void deleteDBFile(String dataDir, String creatorId, String name) {
        // No separator between the prefix and creatorId: name "Bible" and creator "42" give
        // z_Bible_42.
        File file = new File(dataDir + getDBNamePrefix(name) + creatorId);
        if (file.exists())
            file.delete();
    }

    private static String getDBNamePrefix(String name) {
        // Names over 24 characters keep their first 24: a 30-character name gives a prefix of 2 +
        // 24 + 1 = 27 characters.
        return "z_" + (name.length() > 24 ? name.substring(0, 24) : name) + "_";
    }

    public String toString() {
        return name + " (" + catCode + ") version " + version + ", metaid " + metaID;
    }
}
