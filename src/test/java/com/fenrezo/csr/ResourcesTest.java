package com.fenrezo.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The hand-written R.java stays the program's R: every resource res/ defines must carry R's number. */
public class ResourcesTest extends AppTest {

	@Test
	public void everyPackagedResourceHasTheNumberOfR() throws Exception {
		Resources res = app().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field f : type.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
					continue;
				}
				int packaged = res.getIdentifier(f.getName(), type.getSimpleName(), "com.fenrezo.csr");
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), packaged);
					checked++;
				}
			}
		}
		assertTrue("too few resources packaged: " + checked, checked > 50);
	}
}
