/*
 * Empty FragmentActivity whose onCreate only calls the superclass and sets no content.
 */
package com.dorvivia.bravania.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public final class ViewActivity 
extends 
FragmentActivity
{
	@Override
	protected void onCreate(Bundle state){
		super.onCreate(state);
	}
}
