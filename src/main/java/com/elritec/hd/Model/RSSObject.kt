/*
 * Plain holders for a feed's items, in which every field may be null.
 */
package com.elritec.hd.Model

// The RSS-to-JSON API's answer, as far as FeedAdapter reads it
class RSSObject(val items: List<Item>?)

class Item(val title: String?, val pubDate: String?, val link: String?)
