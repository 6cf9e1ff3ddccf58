package org.infinispan.server.memcached.text;

/**
 * The commands of the text protocol, spelled as on the wire: the classic ones and the meta ones.
 */
public enum TextCommand {
   set, add, replace, delete, append, prepend, cas, get, gets, incr, decr, touch, gat, gats, flush_all, version, quit, stats,
   mg, ms, md, ma, mn, me
}
