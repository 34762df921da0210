/*
 * Shows the product ids it was given as a plain one-line list and ends with the picked one; the
 * caller reads result code RESULT_FIRST_USER and the "productId" extra of the returned intent.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * The buy dialog: lists the ids of the "productIds" extra; picking one returns result 1
 * (RESULT_FIRST_USER) with that id in "productId".
 */
public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> productIds = getIntent().getStringArrayListExtra("productIds");
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, productIds));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes productIds directly because the adapter shows that same
				// list in the same order; leaving with back sets no result, so the caller gets
				// RESULT_CANCELED.
				setResult(RESULT_FIRST_USER, new Intent().putExtra("productId", productIds.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
