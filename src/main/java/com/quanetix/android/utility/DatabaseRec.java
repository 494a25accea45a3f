package com.quanetix.android.utility;

/**
 * One record of a DatabaseFile. ContentCategory.getDBRec gives none: records are read through
 * record/Record.
 */
public class DatabaseRec {
}
