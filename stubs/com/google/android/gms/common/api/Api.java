// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api): the name of a service
// added to a GoogleApiClient. Maven Central does not serve Play services.
package com.google.android.gms.common.api;

public final class Api {
}
