/*
 * Serializable type with no fields beyond its serial version.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class ExerhomeQuestionSource implements Serializable {

	private static final long serialVersionUID = 1L;
}
