package com.fenrezo.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.imageio.ImageIO;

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

	/** The current page's dot lies on the page's own colour: on, off and the page colour all differ. */
	@Test
	public void pageDotsShowOnTheirPageColour() throws Exception {
		for (String c : new String[] { "yellow", "red", "orange", "blue", "green", "pink" }) {
			int page = app().getResources().getColor(R.color.class.getField("dot_" + c).getInt(null)) & 0xFFFFFF;
			int on = centre("dot_" + c + "_on"), off = centre("dot_" + c + "_off");
			assertTrue(c, on != page && off != page && on != off);
		}
	}

	private static int centre(String drawable) throws Exception {
		return ImageIO.read(new File("res/drawable/" + drawable + ".png")).getRGB(8, 8) & 0xFFFFFF;
	}
}
