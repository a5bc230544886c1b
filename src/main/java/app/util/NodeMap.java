/*
 * Maps DOM nodes to values by node identity. Each node is wrapped in a NodeKey that hashes on its
 * underlying Saxon NodeInfo and compares with isSameNode, so separate wrapper objects for one node
 * reach the same entry.
 */
package app.util;

import java.util.LinkedHashMap;

import net.sf.saxon.dom.NodeOverNodeInfo;

import org.w3c.dom.Node;

/**
 * Map keyed by node identity.
 *
 * @param <T> value type
 */
public final class NodeMap<T> {
  private LinkedHashMap<NodeKey,T> map = new LinkedHashMap<NodeKey,T>();

  public final T get(Node node) {
    NodeKey key = new NodeKey(node);
    return map.get(key);
  }

  public final void put(Node node, T value) {
    map.put(new NodeKey(node), value);
  }

  static final class NodeKey {
    private Node node;

    NodeKey(Node node) {
      this.node = node;
    }

    @Override
    public final int hashCode() {
      // This cast requires Saxon NodeOverNodeInfo nodes, and any other Node implementation throws
      // ClassCastException.
      return ((NodeOverNodeInfo)node).getUnderlyingNodeInfo().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
      if (!(obj instanceof NodeKey))
        return false;
      return node.isSameNode(((NodeKey)obj).node);
    }
  }

}
