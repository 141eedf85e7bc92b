package com.vs.dating.model;

import java.io.Serializable;

/**
 * Empty Serializable base that lets subclasses such as Filter be serialized.
 */
public abstract class Model implements Serializable{
	
	public Model() {

	}
	
	

}
