package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An arraylist-like collection of nodes which deserializes the nodes only when
 * they are accessed.
 * 
 * @param <EntryType>
 *            the type of the entries in this collection
 * 
 */
public final class EntryCollection<EntryType extends NodeEntry> implements
		Collection<EntryType>, Serializable {
	/**
	 * Automatically generated ID.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+",""));
	/**
	 * Reference to the tree this node belongs to.
	 */
	private transient MBRTree tree;
	/**
	 * Reference to the node this collection belongs to.
	 */
	private transient Reference<Node> nodeRef;
	/**
	 * RecordID of the node this collection belongs to.
	 */
	private long nodeRecordID;
	/**
	 * The collection of entries which have been deserialized.
	 */
	private transient ArrayList<EntryType> entries;
	/**
	 * References to the entries in this collection.
	 */
	private transient ArrayList<SoftReference<EntryType>> entryReferences;
	/**
	 * The record IDs of the entries in this collection.
	 */
	private ArrayList<Long> entryRecordIDs;
	/**
	 * The initial size of the entries and entryReferences collections. The
	 * entries and entryReferences collections might require more space than
	 * allocated initially, but their initial size can be restored when
	 * clearing/unserializing.
	 */
	private int initialCapacity;

	/**
	 * Creates an EntryCollection and sets the given Node as parent.
	 * 
	 * @param node
	 *            the parent node.
	 * @param initialCapacity
	 *            the estimated number of entries of the collection.
	 */
	public EntryCollection(Node node, int initialCapacity) {
		this(node, initialCapacity, node.getTree().isSerialized());
	}

	/**
	 * Creates an EntryCollection and sets the given Node as parent; it keeps
	 * its entries in memory unless <code>serialized</code> is true.
	 */
	public EntryCollection(Node node, int initialCapacity, boolean serialized) {
		this.tree = node.getTree();
		this.initialCapacity = initialCapacity;
		if (serialized) {
			entryReferences = new ArrayList<SoftReference<EntryType>>(
					initialCapacity);
			entryRecordIDs = new ArrayList<Long>(initialCapacity);
			nodeRecordID = node.getRecordID();
			nodeRef = new WeakReference<Node>(node);
		} else {
			this.entries = new ArrayList<EntryType>(initialCapacity);
		}
	}

	/**
	 * Sets the parent node after the collection was deserialized.
	 * 
	 * @param node
	 *            the parent node.
	 */
	public void deserialized(Node node) {
		assert ((entryReferences == null) && (entries == null));
		this.tree = node.getTree();
		nodeRef = new WeakReference<Node>(node);
		entryReferences = new ArrayList<SoftReference<EntryType>>(Math.max(
				initialCapacity, entryRecordIDs.size()));
		for (int i = 0, l = entryRecordIDs.size(); i < l; i++) {
			entryReferences.add(new SoftReference<EntryType>(null));
		}
	}

	/**
	 * Adds the given entry to this collection. The entry must already have been
	 * serialised. Appends the specified element to the end of the list.
	 */
	public boolean add(EntryType e) {
		if (isSerialized()) {
			entryRecordIDs.add(e.getRecordID());
			entryReferences.add(new SoftReference<EntryType>(e));
		} else {
			this.entries.add(e);
		}
		return true;
	}

	/**
	 * Adds all the entris in the given collection to this collection. The
	 * entries must already have been serialised. Appends elements in the
	 * specified Collection to the end of the list.
	 */
	public boolean addAll(Collection<? extends EntryType> c) {
		if (isSerialized()) {
			for (EntryType e : c) {
				entryRecordIDs.add(e.getRecordID());
				entryReferences.add(new SoftReference<EntryType>(e));
			}
			return true;
		} else {
			this.entries.addAll(c);
			return true;
		}
	}

	/**
	 * Clears this collection. Removes all of the elements from this list.
	 */
	public void clear() {
		if (isSerialized()) {
			int capacity = Math.max(initialCapacity, entryRecordIDs.size());
			entryRecordIDs = new ArrayList<Long>(capacity);
			entryReferences = new ArrayList<SoftReference<EntryType>>(capacity);
		} else {
			this.entries = new ArrayList<EntryType>(Math.max(initialCapacity,
					entries.size()));
		}
	}

	/**
	 * Returns true if this list contains the given element.
	 */
	public boolean contains(Object o) {
		if (isSerialized()) {
			for (EntryType e : this) {
				if (o == null) {
					if (e == null) {
						return true;
					}
				} else {
					if (o == e) {
						return true;
					}
				}
			}
			return false;
		} else {
			return this.entries.contains(o);
		}
	}

	/**
	 * Returns true if this list contains all of the elements of the specified
	 * Collection.
	 */
	public boolean containsAll(Collection<?> c) {
		if (isSerialized()) {
			for (Object o : c) {
				boolean match = false;
				for (EntryType e : this) {
					if (o == null) {
						if (e == null) {
							match = true;
							break;
						}
					} else {
						if (o == e) {
							match = true;
							break;
						}
					}
				}
				if (!match) {
					return false;
				}
			}
			return true;
		} else {
			return this.entries.containsAll(c);
		}
	}

	/**
	 * Returns true if this list contains no elements.
	 */
	public boolean isEmpty() {
		return (size() == 0 ? true : false);
	}

	/**
	 * Returns an iterator over the elements in this list in proper sequence.
	 */
	public Iterator<EntryType> iterator() {
		if (isSerialized()) {
			return new EntryCollectionIterator(this);
		} else {
			return this.entries.iterator();
		}
	}

	/**
	 * Removes the first occurrence in this list of the specified element (optional
	 * operation).
	 */
	public boolean remove(Object o) {
		if (isSerialized()) {
			int i = 0;
			try {
				for (int l = entryRecordIDs.size(); i < l; i++) {
					EntryType e = get(i);
					if (o == null) {
						if (e == null) {
							entryRecordIDs.remove(i);
							entryReferences.remove(i);
							return true;
						}
					} else {
						if (o == e) {
							entryRecordIDs.remove(i);
							entryReferences.remove(i);
							return true;
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage());
			}
			return false;
		} else {
			return entries.remove(o);
		}
	}

	/**
	 * Removes from this list all the elements that are contained in the
	 * specified Collection.
	 */
	public boolean removeAll(Collection<?> c) {
		if (isSerialized()) {
			boolean removed = false;
			for (Object o : c) {
				int i = 0;
				try {
					for (int l = entryRecordIDs.size(); i < l; i++) {
						EntryType e = get(i);
						if (o == null) {
							if (e == null) {
								entryRecordIDs.remove(i);
								entryReferences.remove(i);
								removed = true;
								// stay on this index, the following entries moved down
								i--;
								l--;
							}
						} else {
							if (o == e) {
								entryRecordIDs.remove(i);
								entryReferences.remove(i);
								removed = true;
								i--;
								l--;
							}
						}
					}
				} catch (IOException e) {
					throw new IllegalStateException(e.getMessage());
				}
			}
			return removed;
		} else {
			return this.entries.removeAll(c);
		}
	}

	/**
	 * Retains only the elements in this list that are contained in the
	 * specified Collection.
	 */
	public boolean retainAll(Collection<?> c) {
		if (isSerialized()) {
			boolean hasChanged = false;
			int i = 0;
			try {
				for (int l = entryRecordIDs.size(); i < l; i++) {
					EntryType e = get(i);
					boolean found = false;
					for (Object o : c) {
						if (o == null) {
							if (e == null) {
								found = true;
								break;
							}
						} else {
							if (o == e) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						entryRecordIDs.remove(i);
						entryReferences.remove(i);
						hasChanged = true;
						// stay on this index, the following entries moved down
						i--;
						l--;
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage());
			}
			return hasChanged;
		} else {
			return this.entries.retainAll(c);
		}
	}

	/**
	 * Returns the number of elements in this list.
	 */
	public int size() {
		if (isSerialized()) {
			return entryRecordIDs.size();
		} else {
			return this.entries.size();
		}
	}

	/**
	 * Returns an array containing all of the elements in this list in proper
	 * sequence.
	 * 
	 * @return an array containing all of the elements in this list.
	 */
	public EntryType[] toArray() {
		if (isSerialized()) {
			int l = entryRecordIDs.size();
			NodeEntry[] arr = new NodeEntry[l];
			try {
				for (int i = 0; i < l; i++) {
					arr[i] = get(i);
				}
				return (EntryType[]) arr;
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage());
			}
		} else {
			return (EntryType[]) entries.toArray(new NodeEntry[0]);
		}
	}

	/**
	 * Returns an array containing all of the elements in this list in proper
	 * sequence. The given array is only used to check its component type; a
	 * new array is always returned.
	 * 
	 * @param a
	 *            array whose component type must be a supertype of
	 *            <code>NodeEntry</code>.
	 * @exception ArrayStoreException
	 *                if the component type of the specified array is not a
	 *                supertype of <code>NodeEntry</code>.
	 */
	public <T> T[] toArray(T[] a) throws ArrayStoreException {
		if (!a.getClass().getComponentType().isAssignableFrom(NodeEntry.class))
			throw new ArrayStoreException(String
					.format("Incompatible classes %s and %s",
							a.getClass().getComponentType().getName(),
							NodeEntry.class.getName()));
		return (T[]) toArray();
	}

	/**
	 * Returns the entry at the specified position in this list.
	 * 
	 * @param index
	 *            index of element to return.
	 * @return The element at specified position in the list.
	 * @exception IndexOutOfBoundsException
	 *                if the index is out of range (index < 0 || index >=
	 *                size()).
	 */
	private EntryType get(int index) throws IOException,
			IndexOutOfBoundsException {
		assert (isSerialized());
		EntryType e = null;
		SoftReference<EntryType> ref = entryReferences.get(index);
		e = ref.get();
		if (e == null) {
			long recordID = entryRecordIDs.get(index);
			e = (EntryType) tree.loadObject(recordID);
			Node node = nodeRef.get();
			if (node == null) {
				node = (Node) tree.loadObject(nodeRecordID);
				nodeRef = new WeakReference<Node>(node);
			}
			e.deserialized(tree, node, recordID);
			entryReferences.set(index, new SoftReference<EntryType>(e));
		}
		return e;
	}

	private boolean isSerialized() {
		if (entries == null) {
			return true;
		} else {
			return false;
		}
	}

	private class EntryCollectionIterator implements Iterator<EntryType> {
		private final EntryCollection<EntryType> ec;
		private int index;

		/**
		 * @param ec
		 *            the collection the iterator iterates over
		 */
		public EntryCollectionIterator(EntryCollection<EntryType> ec) {
			assert (ec.isSerialized());
			this.ec = ec;
			this.index = 0;
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			if (index < ec.size()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public EntryType next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			try {
				return ec.get(index++);
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
