/*
 * Vertex type with a single public name field, plus a no-argument constructor.
 */
package com.solnevia.test;

import com.solnevia.BaseVertex;

public class Company extends BaseVertex {
    public String name;

    public Company() {
    }

    public Company(String name) {
        this.name = name;
    }
}
