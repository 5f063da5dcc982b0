// Stand-in for the Facebook SDK's com.facebook.FacebookException (a sign-in service, not rebuilt).
package com.facebook;

public class FacebookException extends RuntimeException {
}
