// Stand-in for OpenFeint's settings (the OpenFeint community SDK cannot be had): the game's name and id
// that the service is started with; the key and secret are taken and not kept.
package com.openfeint.api;

public class OpenFeintSettings
{
	public final String name;
	public final String id;

	public OpenFeintSettings(String name, String key, String secret, String id)
	{
		this.name = name;
		this.id = id;
	}
}
