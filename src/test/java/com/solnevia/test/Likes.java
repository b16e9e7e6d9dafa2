/*
 * Edge type with no fields of its own, only what BaseEdge brings.
 */
package com.solnevia.test;

import com.solnevia.BaseEdge;

public class Likes extends BaseEdge {
}
