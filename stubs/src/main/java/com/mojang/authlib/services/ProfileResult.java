// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.services;

public class ProfileResult {
}
