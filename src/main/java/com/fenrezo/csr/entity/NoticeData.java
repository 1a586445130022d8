/*
 * A serializable entity with no fields and only a no-argument constructor.
 */
package com.fenrezo.csr.entity;

import java.io.Serializable;

public class NoticeData implements Serializable {
	private static final long serialVersionUID = 1L;

	public NoticeData() {

	}

}
