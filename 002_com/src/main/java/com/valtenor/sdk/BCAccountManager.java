/*
 * Declares an empty, package-private account manager class with no members yet.
 */
package com.valtenor.sdk;

class BCAccountManager
{
}
