// Stand-in for authlib's friends service (stubs/): MelneTra only passes it on.
package com.mojang.authlib.services;

public class FriendsService {
}
