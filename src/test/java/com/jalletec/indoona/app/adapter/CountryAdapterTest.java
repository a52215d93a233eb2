/*
 * Checks how CountryAdapter turns a flat list of countries into rows, with a letter header row
 * before each group of items. Header rows are plain strings and country rows are PhoneNumber
 * objects, so positions count both kinds. A fixture of five countries is used to check the section
 * index in both directions, case-insensitive filtering that also drops empty headers, and the
 * views built for both row types. country() and name() work as a pair: the name given to one is
 * read back as the sort key by the other.
 */
package com.jalletec.indoona.app.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.PhoneNumber;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryAdapterTest {

	/**
	 * Robolectric's application supplies the context for both the adapter and the parent layout
	 * that views are inflated into.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The name is passed twice, and name() reads it back through getSortKey(), so the assertions
	 * compare country names.
	 */
	private static PhoneNumber country(String name, String code) {
		return new PhoneNumber(name, name, code, null);
	}

	/**
	 * Only valid for country rows; header rows are strings and would fail the cast.
	 */
	private static String name(Object row) {
		return ((PhoneNumber) row).getSortKey();
	}

	private CountryAdapter adapter() {
		CountryAdapter adapter = new CountryAdapter(context);
		// The lowercase "austria" still goes under "A" with Albania, which shows the grouping
		// ignores case.
		adapter.setCountries(Arrays.asList(country("Albania", "355"), country("austria", "43"),
				country("Brazil", "55"), country("Italy", "39"), country("Ivory Coast", "225")));
		return adapter;
	}

	@Test
	public void countriesFallUnderALetterHeaderRowEach() {
		CountryAdapter adapter = adapter();
		adapter.setFilter(null);
		// A: Albania austria | B: Brazil | I: Italy Ivory Coast
		assertEquals(8, adapter.getCount());
		// The positions are 0 A, 1 Albania, 2 austria, 3 B, 4 Brazil, 5 I, 6 Italy, 7 Ivory Coast.
		assertArrayEquals(new Object[] {"A", "B", "I"}, adapter.getSections());
		assertEquals(adapter.TYPE_SECTION, adapter.getItemViewType(3));
		assertEquals(adapter.TYPE_ITEM, adapter.getItemViewType(4));
		assertEquals("B", adapter.getItem(3));
		assertEquals("austria", name(adapter.getItem(2)));
		assertEquals("Brazil", name(adapter.getItem(4)));
		assertEquals("Ivory Coast", name(adapter.getItem(7)));
		// Section 2 ("I") starts at header position 5.
		assertEquals(5, adapter.getPositionForSection(2));
		assertEquals(1, adapter.getSectionForPosition(4));
		assertEquals(2, adapter.getSectionForPosition(7));
		// Position 8 is one past the last row, yet it maps to section 0.
		assertEquals(0, adapter.getSectionForPosition(8));

		// The upper-case filter still matches, leaving A, Albania, I, Italy; the B header goes
		// because Brazil doesn't match.
		adapter.setFilter("AL");
		// only Albania and Italy hold "al", ignoring case
		assertEquals(4, adapter.getCount());
		assertArrayEquals(new Object[] {"A", "I"}, adapter.getSections());
		assertEquals("Italy", name(adapter.getItem(3)));
		adapter.setFilter("zz");
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void rowsShowTheHeaderLetterAndTheCountryWithOrWithoutItsCode() {
		CountryAdapter adapter = adapter();
		adapter.setFilter(null);
		FrameLayout parent = new FrameLayout(context);
		// Position 5 is the "I" header, so a header layout comes back.
		View header = adapter.getView(5, null, parent);
		assertEquals("I", ((TextView) header.findViewById(R.id.view_list_header_title)).getText().toString());

		View row = adapter.getView(6, null, parent);
		// By default the label adds the dialling code in brackets with a plus sign.
		assertEquals("Italy (+39)", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
		adapter.setShowCode(false);
		// Passing the Italy row as convertView must return the same view, now rebound to Brazil
		// and, with codes off, showing the bare name.
		assertEquals(row, adapter.getView(4, row, parent));
		assertEquals("Brazil", ((TextView) row.findViewById(R.id.label)).getText().toString());
	}
}
