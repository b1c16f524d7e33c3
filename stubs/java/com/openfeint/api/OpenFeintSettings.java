// Stand-in for OpenFeint's settings (the OpenFeint community SDK cannot be had): the game's name, key,
// secret and id that the service is started with.
package com.openfeint.api;

public class OpenFeintSettings
{
	public final String name;
	public final String key;
	public final String secret;
	public final String id;

	public OpenFeintSettings(String name, String key, String secret, String id)
	{
		this.name = name;
		this.key = key;
		this.secret = secret;
		this.id = id;
	}
}
