/*
 * A tree of named places where each lookup scans only a node's direct children, so finding a city
 * means calling getPlace on the root, then on the province it returned.
 */
package com.evnono.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A place in the area tree (root, province or city); code is what the server stores.
 */
public class AreaNode {
    public String code;
    public String name;
    public List<AreaNode> children = new ArrayList<AreaNode>();

    /** The children's names, in order. */
    public List<String> getPlaceList() {
        List<String> names = new ArrayList<String>();
        for (AreaNode child : children) {
            names.add(child.name);
        }
        return names;
    }

    /**
     * Returns the first child whose name equals the argument, or null; the search is linear and
     * stops at the first match.
     */
    public AreaNode getPlace(String name) {
        for (AreaNode child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public AreaNode getAreaNodeByCode(String code) {
        for (AreaNode child : children) {
            if (child.code.equals(code)) {
                return child;
            }
        }
        return null;
    }
}
