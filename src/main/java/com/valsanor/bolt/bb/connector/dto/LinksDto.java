/*
 * Holds clone and self link lists. The constructor replaces the null defaults with empty lists, so
 * the getters return non-null lists unless a setter passes null.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.ArrayList;
import java.util.List;

public class LinksDto {

    private List<CloneDto> clone = null;
    private List<SelfDto> self = null;

    public LinksDto(){
       this.clone = new ArrayList<>();
       this.self = new ArrayList<>();
    }

    public List<CloneDto> getClone() {
        return clone;
    }

    public void setClone(List<CloneDto> clone) {
        this.clone = clone;
    }

    public List<SelfDto> getSelf() {
        return self;
    }

    public void setSelf(List<SelfDto> self) {
        this.self = self;
    }

}
