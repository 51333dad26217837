/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.telsalix.search.pagination;

public class PaginationHelper {

}
