/*
 * Plain holder whose list starts empty and is filled by callers, one ItemHolder per action.
 */
package com.ss.android.sdk.article.base.account.model;

import java.util.ArrayList;
import java.util.List;

/** Results of a batch of item actions, one ItemHolder each with its own resultCode. */
public class ActionResultList {
    public final List<ItemHolder> items = new ArrayList<ItemHolder>();
}
