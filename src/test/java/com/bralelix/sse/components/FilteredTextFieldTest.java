/*
 * Checks that the field keeps only allowed characters and never grows past its limit.
 */
package com.bralelix.sse.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FilteredTextFieldTest {

	@Test
	void dropsDisallowedCharsAndStopsAtMaximum() throws Exception {
		FilteredTextField tf = new FilteredTextField();
		tf.setAllowedChars("0123456789", 3);
		tf.setText("1a2-b");
		assertEquals("12", tf.getText());
		// Only one place is free: "x" is dropped, "9" goes in at the front, and "8" and "7" find
		// no room.
		tf.getDocument().insertString(0, "x987", null);
		assertEquals("912", tf.getText());
	}
}
