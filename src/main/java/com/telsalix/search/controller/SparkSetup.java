/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.telsalix.search.controller;

public class SparkSetup {
}
