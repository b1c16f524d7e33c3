// Stand-in for Tapjoy's featured-app record (the Tapjoy offer-wall SDK cannot be had): the game only
// keeps it to know a featured app has arrived, so it carries nothing.
package com.tapjoy;

public class TapjoyFeaturedAppObject
{
}
