package com.lanrera.activity;

public class GConstants
{
	// GCM sender id; a template value that packaging replaces with the real project id.
	public static final String GCM_PROJECT_ID_TMPL = "GCM_PROJECT_ID";
}
