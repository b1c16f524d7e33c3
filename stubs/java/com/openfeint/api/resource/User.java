// Stand-in for OpenFeint's user resource (the OpenFeint community SDK cannot be had): the logged-in
// user as the game reads it, by name.
package com.openfeint.api.resource;

public class User
{
	public final String name;

	public User(String name)
	{
		this.name = name;
	}
}
