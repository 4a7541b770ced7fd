/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.renletra.tronsmart.http.commons.entities.request.base;

public class BaseRequestEntities { }
