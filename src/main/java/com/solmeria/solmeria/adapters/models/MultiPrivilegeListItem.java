package com.solmeria.solmeria.adapters.models;

/**
 * A row of a lock's "invited by" list: who sent the key, since when, the key's kind, and the index of
 * the privilege in the lock's list.
 */
public class MultiPrivilegeListItem {

    public String invitedBy;
    public String inviteDate;
    public String goupTag;
    public int position;

    public MultiPrivilegeListItem(String invitedBy, String inviteDate, String goupTag, int position) {
        this.invitedBy = invitedBy;
        this.inviteDate = inviteDate;
        this.goupTag = goupTag;
        this.position = position;
    }
}
