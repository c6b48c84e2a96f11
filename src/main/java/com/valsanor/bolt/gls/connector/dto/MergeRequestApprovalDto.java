/*
 * Bean describing approval rules: the approving users and groups, how many approvals are needed
 * before merge, and three boolean policy flags for resets on push, per-request overrides and
 * author approval.
 */
package com.valsanor.bolt.gls.connector.dto;

import java.util.List;

public class MergeRequestApprovalDto {
    /**
     * Both lists start as null rather than empty, so getApprovers and getApprover_groups return
     * null until a setter runs, and callers must check before iterating.
     */
    private List<UserDto> approvers = null;
    private List<GroupDto> approver_groups = null;
    /**
     * A primitive int, so an unset count reads as 0 and cannot be told apart from an explicit
     * zero.
     */
    private int approvals_before_merge;
    /**
     * Like the other flags, this is false until set.
     */
    private boolean reset_approvals_on_push;
    private boolean disable_overriding_approvers_per_merge_request;
    private boolean merge_requests_author_approval;

    public List<UserDto> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<UserDto> approvers) {
        this.approvers = approvers;
    }

    public List<GroupDto> getApprover_groups() {
        return approver_groups;
    }

    public void setApprover_groups(List<GroupDto> approver_groups) {
        this.approver_groups = approver_groups;
    }

    public int getApprovals_before_merge() {
        return approvals_before_merge;
    }

    public void setApprovals_before_merge(int approvals_before_merge) {
        this.approvals_before_merge = approvals_before_merge;
    }

    public boolean isReset_approvals_on_push() {
        return reset_approvals_on_push;
    }

    public void setReset_approvals_on_push(boolean reset_approvals_on_push) {
        this.reset_approvals_on_push = reset_approvals_on_push;
    }

    public boolean isDisable_overriding_approvers_per_merge_request() {
        return disable_overriding_approvers_per_merge_request;
    }

    public void setDisable_overriding_approvers_per_merge_request(boolean disable_overriding_approvers_per_merge_request) {
        this.disable_overriding_approvers_per_merge_request = disable_overriding_approvers_per_merge_request;
    }

    public boolean isMerge_requests_author_approval() {
        return merge_requests_author_approval;
    }

    public void setMerge_requests_author_approval(boolean merge_requests_author_approval) {
        this.merge_requests_author_approval = merge_requests_author_approval;
    }
}
