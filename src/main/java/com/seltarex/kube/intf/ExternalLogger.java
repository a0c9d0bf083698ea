/*
 * Defines a single-method sink that accepts logged text items.
 */
package com.seltarex.kube.intf;

public interface ExternalLogger {
	public void writeItem(String item);
}
