/*
 * Entry activity that inherits all behaviour from DDMActivity, supplying only this app's display
 * name and short identifier.
 */
package com.fennenia.trucks2;

import android.os.Bundle;

import com.fennenia.framework.DDMActivity;

public class MainActivity extends DDMActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
  }

  @Override public String GetAppFullName() { return "More Trucks"; }

  @Override public String GetAppId() { return "mtru"; }

}
