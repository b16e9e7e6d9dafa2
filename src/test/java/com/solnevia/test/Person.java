/*
 * Vertex type with public name and age, set through the two-argument constructor.
 */
package com.solnevia.test;

import com.solnevia.BaseVertex;

public class Person extends BaseVertex {
    public String name;
    public int age;

    public Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }
}
