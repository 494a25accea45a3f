package com.quanetix.android.category;

/**
 * A drug-interactions checker delivered as a content category. It is not a top-level channel, so
 * a single-channel list does not expand it into index nodes.
 */
public class DrugInteractionsCategory extends ContentCategory {
}
