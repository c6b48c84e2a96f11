/*
 * Gathers group assignments and user assignments into one object. The constructor stores both
 * collections as given, and the setters replace them whole.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class AssignmentATO {

    private Collection<GroupATO> groupAssignments;
    private Collection<UserATO> userAssignments;

    /**
     * Keeps the caller's collection references without copying, so later changes to them show
     * through the getters. Either argument may be null.
     */
    public AssignmentATO(Collection<GroupATO> groupAssignments, Collection<UserATO> userAssignments) {
        this.groupAssignments = groupAssignments;
        this.userAssignments = userAssignments;
    }

    public Collection<GroupATO> getGroupAssignments() {
        return groupAssignments;
    }

    public void setGroupAssignments(Collection<GroupATO> groupAssignments) {
        this.groupAssignments = groupAssignments;
    }

    public Collection<UserATO> getUserAssignments() {
        return userAssignments;
    }

    public void setUserAssignments(Collection<UserATO> userAssignments) {
        this.userAssignments = userAssignments;
    }
}
