/*
 * Holds a model's name and book part number; both stay null until assigned.
 */
package com.Solmenia.technicalpublications;

public class ModelObject {
	String modelBookPartNumber = null;
	String modelName = null;
}
