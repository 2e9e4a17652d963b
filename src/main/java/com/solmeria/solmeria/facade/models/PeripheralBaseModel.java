/*
 * Holds the privileges this user has on a peripheral, the privileges it has sent to others, and a
 * group-tag list derived from its own privileges. can decides whether an action is allowed by
 * scanning privileges, their actions and their constraints, and prefers an active match. Lookup
 * helpers find privileges by group tag or id, and the isOnly checks test whether every privilege
 * has one role. replacePrivilege swaps an updated privilege into whichever list holds it, or files
 * a new one by user or sender, then rebuilds group_tags.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class PeripheralBaseModel extends ResponseObject {

    private static final String TAG = PeripheralBaseModel.class.getSimpleName();

    /**
     * May stay null until getSentPrivileges or replacePrivilege creates it; the sent-id lookups
     * iterate it without a null check.
     */
    protected ArrayList<Privilege> sent_privileges;
    /**
     * Null is read as having no privileges by can, getPrivilegeForGroupTag and the isOnly checks,
     * but getPrivilegeWithId and reloadGroupTags throw on it.
     */
    protected ArrayList<Privilege> privileges = null;

    /**
     * Rebuilt from privileges only by reloadGroupTags; the isPrivilege checks and hasAdmin read it
     * as it stands.
     */
    public ArrayList<String> group_tags;
    public Integer id;
    public Integer status;

    /**
     * The base model reports no time zone.
     */
    public TimeZone getTimeZone() {return (TimeZone) null; }

    public CanResult can(PrivilegeAction privilegeAction) {
        // With no requested constraint, any action whose name matches passes the constraint step.
        return this.can(privilegeAction, (Constraint) null);
    }

    @NonNull
    public CanResult can(PrivilegeAction privilegeAction, Constraint constraint) {
        // Without a privilege list the answer is a denial with no privilege attached.
        if (this.privileges == null) {
            return new CanResult(false, (Privilege)null);
        }
        else {
            Privilege privilegeInactive = null;
            String search = privilegeAction.getValue();
            Iterator privilegeIterator = this.privileges.iterator();

            while(privilegeIterator.hasNext()) {
                Privilege privilege = (Privilege)privilegeIterator.next();
                Iterator actionIterator = privilege.actions.iterator();

                while(actionIterator.hasNext()) {
                    Action action = (Action)actionIterator.next();
                    if (search.compareTo(action.action) == 0) {
                        boolean can = true;
                        // Constraints are checked only when both sides have some, so an action
                        // with no constraints allows any requested value. Only the first requested
                        // value is tested, and an empty value list throws.
                        if (action.constraints.size() > 0 && constraint != null) {
                            // every constraint on the same field must allow the requested value
                            for (Constraint actionConstraint : action.constraints) {
                                if (actionConstraint.field.compareTo(constraint.field) == 0) {
                                    String value = constraint.values.get(0);
                                    if (!actionConstraint.values.contains(value)) {
                                        can = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // The first active match returns at once. Matches that are not active are
                        // remembered and overwritten, so the last one seen is kept.
                        if (can) {
                            if (privilege.status == PrivilegeStatus.PrivilegeStatusActive.getValue()) {
                                return new CanResult(true, privilege);
                            }

                            privilegeInactive = privilege;
                        }
                    }
                }
            }

            // Returning the last inactive match, or null, lets callers tell an inactive grant
            // apart from none. For example, inactive A then active B gives true with B, while
            // inactive A then inactive C gives false with C.
            return new CanResult(false, privilegeInactive);
        }
    }

    public Privilege getPUKPrivilege() {
        // Tries Administrator, then Owner, then Guest, and returns null if none matches.
        Privilege privilege = this.getPrivilegeForGroupTag(GroupTags.Administrator.getValue());
        if (privilege != null) {
            return privilege;
        } else {
            privilege = this.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
            if (privilege != null) {
                return privilege;
            } else {
                privilege = this.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
                return privilege;
            }
        }
    }

    public Privilege getPrivilegeForGroupTag(String groupTag) {
        if (this.privileges == null) {
            return (Privilege)null;
        } else {
            Privilege matchingPrivilege = null;
            Iterator iterator = this.privileges.iterator();

            while(iterator.hasNext()) {
                Privilege privilege = (Privilege)iterator.next();
                // Matching ignores case and stops at the first hit; a privilege with a null
                // group_tag throws here.
                if (privilege.group_tag.compareToIgnoreCase(groupTag) == 0) {
                    matchingPrivilege = privilege;
                    break;
                }
            }

            return matchingPrivilege;
        }
    }

    public Privilege getPrivilegeWithId(@NonNull Integer privilegeId) {
        // Requires privileges to be non-null; ids are compared after Integer.valueOf, null ids are
        // skipped, and the first match wins.
        Iterator iterator = this.privileges.iterator();

        Privilege privilege;
        do {
            if (!iterator.hasNext()) {
                return (Privilege)null;
            }

            privilege = (Privilege)iterator.next();
        } while(privilege.id == null || !Integer.valueOf(privilege.id).equals(privilegeId));

        return privilege;
    }

    public List<Privilege> getPrivileges() {
        // Creates the list on first use, so callers always get a live list they can add to.
        if (this.privileges == null) {
            this.privileges = new ArrayList();
        }

        return this.privileges;
    }

    public Privilege getSentPrivilegeForId(String privilegeId) {
        // Requires sent_privileges to be non-null and compares ids with equals against the string
        // argument; a privilege with a null id throws.
        Iterator iterator = this.sent_privileges.iterator();

        Privilege privilege;
        do {
            if (!iterator.hasNext()) {
                return (Privilege)null;
            }

            privilege = (Privilege)iterator.next();
        } while(!privilege.id.equals(privilegeId));

        return privilege;
    }

    public Privilege getSentPrivilegeWithId(@NonNull Integer privilegeId) {
        // Same id matching as getPrivilegeWithId, applied to the sent list, which must be
        // non-null.
        Iterator iterator = this.sent_privileges.iterator();

        Privilege privilege;
        do {
            if (!iterator.hasNext()) {
                return (Privilege)null;
            }

            privilege = (Privilege)iterator.next();
        } while(privilege.id == null || !Integer.valueOf(privilege.id).equals(privilegeId));

        return privilege;
    }

    public List<Privilege> getSentPrivileges() {
        if (this.sent_privileges == null) {
            this.sent_privileges = new ArrayList();
        }

        return this.sent_privileges;
    }

    public boolean hasAdmin() {
        // The user's own Administrator or SuperAdmin tag is enough. Otherwise any sent privilege
        // tagged Administrator or SuperAdmin counts.
        if (!this.isPrivilegeAdmin() && !this.isPrivilegeSuperAdmin()) {
            if (this.sent_privileges == null) {
                LogHelperFacade.e(TAG, "ILLEGAL STATE: sent_privileges null");
                return false;
            } else {
                Iterator iterator = this.sent_privileges.iterator();

                Privilege privilege;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    privilege = (Privilege)iterator.next();
                } while(!GroupTags.Administrator.getValue().equals(privilege.group_tag) && !GroupTags.SuperAdmin.getValue().equals(privilege.group_tag));

                return true;
            }
        } else {
            return true;
        }
    }

    public boolean isDeleted() {
        // A status of -1 marks the peripheral as deleted; a null status does not.
        return this.status != null && this.status == -1;
    }

    public boolean isOnlyAdmin() {
        // Null privileges give false, but an empty list gives true because no privilege fails the
        // test; isOnlyGuest and isOnlyInstaller follow the same rule.
        if (this.privileges == null) {
            return false;
        } else {
            Iterator iterator = this.privileges.iterator();

            Privilege privilege;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                privilege = (Privilege)iterator.next();
            } while(privilege.isPrivilegeAdmin());

            return false;
        }
    }

    public boolean isOnlyGuest() {
        if (this.privileges == null) {
            return false;
        } else {
            Iterator iterator = this.privileges.iterator();

            Privilege privilege;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                privilege = (Privilege)iterator.next();
            } while(privilege.isPrivilegeGuest());

            return false;
        }
    }

    public boolean isOnlyInstaller() {
        if (this.privileges == null) {
            return false;
        } else {
            Iterator iterator = this.privileges.iterator();

            Privilege privilege;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                privilege = (Privilege)iterator.next();
            } while(privilege.isPrivilegeInstaller());

            return false;
        }
    }

    public boolean isPrivilegeAdmin() {
        // Reflects privileges only as of the last reloadGroupTags call.
        return this.group_tags != null && this.group_tags.contains(GroupTags.Administrator.getValue());
    }

    public boolean isPrivilegeGuest() {
        return this.group_tags != null && this.group_tags.contains(GroupTags.Guest.getValue());
    }

    public boolean isPrivilegeInstaller() {
        return this.group_tags != null && this.group_tags.contains(GroupTags.Installer.getValue());
    }

    public boolean isPrivilegeOwner() {
        return this.group_tags != null && this.group_tags.contains(GroupTags.Owner.getValue());

    }

    public boolean isPrivilegeSuperAdmin() {
        return this.group_tags != null && this.group_tags.contains(GroupTags.SuperAdmin.getValue());
    }

    public void reloadGroupTags() {
        // Reuses the existing list object, so any holder of group_tags sees the rebuilt contents.
        if (this.group_tags == null) {
            this.group_tags = new ArrayList();
        } else {
            this.group_tags.clear();
        }

        // Requires privileges to be non-null. Tags are kept once each in first-seen order, so tags
        // admin, guest, admin become [admin, guest].
        Iterator iterator = this.privileges.iterator();

        while(iterator.hasNext()) {
            Privilege privilege = (Privilege)iterator.next();
            if (!this.group_tags.contains(privilege.group_tag)) {
                this.group_tags.add(privilege.group_tag);
            }
        }

    }

    public void replacePrivilege(@Nullable User user, @Nullable Privilege updatedPrivilege) {
        // A null user or null privilege does nothing, and a privilege with a null id is only
        // logged.
        if (user != null && updatedPrivilege != null) {
            if (updatedPrivilege.id == null) {
                LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: null updatedPrivilege.id");
            } else {
                if (this.privileges == null) {
                    this.privileges = new ArrayList();
                }

                if (this.sent_privileges == null) {
                    this.sent_privileges = new ArrayList();
                }

                // Own privileges are searched first. A hit is removed through the iterator, and
                // the update is added at the end of the list.
                Iterator iterator = this.privileges.iterator();

                Privilege privilege;
                while(iterator.hasNext()) {
                    privilege = (Privilege)iterator.next();
                    if (privilege.id != null && privilege.id.equals(updatedPrivilege.id)) {
                        iterator.remove();
                        // The method returns straight after adding because the list has changed
                        // under the live iterator, which must not be advanced again.
                        this.privileges.add(updatedPrivilege);
                        this.reloadGroupTags();
                        return;
                    }
                }

                // Then the sent list is searched in the same way, and a hit is replaced at its
                // end.
                iterator = this.sent_privileges.iterator();

                while(true) {
                    do {
                        if (!iterator.hasNext()) {
                            // When neither list has the id, the privilege joins the user's own
                            // list if user_id matches the user, or the sent list if sender_id
                            // does. Otherwise it is dropped, but the tags are still rebuilt.
                            if (updatedPrivilege.user_id != null && updatedPrivilege.user_id.equals(user.id)) {
                                this.privileges.add(updatedPrivilege);
                            } else if (updatedPrivilege.sender_id != null && updatedPrivilege.sender_id.equals(Integer.valueOf(user.id))) {
                                this.sent_privileges.add(updatedPrivilege);
                            }

                            this.reloadGroupTags();
                            return;
                        }

                        privilege = (Privilege)iterator.next();
                    } while(privilege.id == null || !privilege.id.equals(updatedPrivilege.id));

                    iterator.remove();
                    this.sent_privileges.add(updatedPrivilege);
                    this.reloadGroupTags();
                    return;
                }
            }
        }
    }


}
