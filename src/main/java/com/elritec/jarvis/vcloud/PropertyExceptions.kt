package com.elritec.jarvis.vcloud

/**
 * Thrown when a required prop property is absent.
 */
class MissingPropertyException(propertyName: String) :
    Exception("Missing property \"$propertyName\"")

/**
 * Thrown when a prop property has another type than the expected one.
 */
class InvalidPropertyTypeException(propertyName: String, actualType: String, expectedType: String) :
    Exception("Property \"$propertyName\" is of type $actualType, expected $expectedType")
