package dm.data.database.xtreeS;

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
 * A substitute for an XNodeEntry collection. The collection will hold all object
 * in memory unless it is serialized. When this is called, then only the references
 * to the objects and record IDs are held in compact ArrayLists. Only when acessed
 * are the objects loaded into the SoftReferences that are stored in the ArrayList.
 * These objects are then, at some point, removed from state on a needed basis.
 * Thus, this class behaves like a ArrayList<EntryType> that can be written to
 * disk while holding a reduced persistent state.
 *
 */
final public class EntryCollection<EntryType extends XNodeEntry> implements Collection<EntryType>, Serializable {

	/* Class MetaData */
	static final private long serialVersionUID = Long.parseLong( "$Rev: 178 $".replaceAll( "\\D+", "" ) );


	/* Private subclasses */
	private class EntryCollectionIterator implements Iterator<EntryType> {

		final private EntryCollection<EntryType> ec;
		private int index;

		/**
		 * Only used in serialized mode. It walks by index through get(), so entries are loaded as
		 * they are reached.
		 */
		public EntryCollectionIterator ( EntryCollection<EntryType> ec ) {
			assert ec.isSerialized();
			this.ec = ec;
			this.index = 0;
		}

		public boolean hasNext () {
			// size() is read on every call, so the iterator follows the current length rather than
			// a snapshot.
			if ( index < ec.size() ) return true;
			else return false;
		}

		public EntryType next () {
			if ( !hasNext() ) throw new NoSuchElementException();
			try {
				return ec.get( index++ );
			}
			catch ( IOException e ) {
				// Iterator.next cannot throw a checked exception, so a failed load is wrapped.
				throw new IllegalStateException( e.getMessage() );
			}
		}

		public void remove () {
			// Removal through the iterator is not supported in serialized mode.
			throw new UnsupportedOperationException();
		}
	}


	/* Instance variables */
	transient private XTree<?> tree;
	/**
	 * Weak, so this collection never keeps its node alive on its own. nodeRecordID allows it to be
	 * reloaded.
	 */
	transient private Reference<XNode<?>> nodeRef;
	private long nodeRecordID;
	transient private ArrayList<EntryType> entries;
	/**
	 * Always the same length as entryRecordIDs. Index i in both lists refers to the same entry, so
	 * every add and remove must touch both.
	 */
	transient private ArrayList<SoftReference<EntryType>> entryReferences;
	/**
	 * The only entry list that is written out. It holds just record IDs, which keeps the persisted
	 * state small.
	 */
	private ArrayList<Long> entryRecordIDs;
	/**
	 * Persisted so deserialized() and clear() can size new lists to at least this value.
	 */
	private int initialCapacity;


	/* Constructors */
	public EntryCollection( XNode<?> node, int initialCapacity ) {
		tree = node.getTree();
		this.initialCapacity = initialCapacity;

		if ( tree.isSerialized() ) {
			entryReferences = new ArrayList<SoftReference<EntryType>>( initialCapacity );
			entryRecordIDs = new ArrayList<Long>( initialCapacity );
			nodeRecordID = node.getRecordID();
			// In serialized mode the entry list is left null; isSerialized() depends on that.
			nodeRef = new WeakReference<XNode<?>>( node );
		}
		else {
			entries = new ArrayList<EntryType>( initialCapacity );
		}
	}


	/* Accessors and Commands */
	/**
	 * Used only for unserialized classes to force it to reload the objects.
	 */
	public void deserialized( XNode<?> node ) {
		// Only valid once, on a freshly deserialized instance where both transient lists are still
		// null. Calling it on a live collection would drop the in-memory entries.
		assert entryReferences == null && entries == null;

		// Initialize node and tree references
		tree = node.getTree();
		nodeRef = new WeakReference<XNode<?>>( node );

		// Initialize entry references
		entryReferences = new ArrayList<SoftReference<EntryType>>( Math.max( initialCapacity, entryRecordIDs.size() ) );
		// One empty soft reference per persisted record ID keeps both lists index-aligned. get()
		// then loads each entry lazily on first access.
		for ( int i=0, size=entryRecordIDs.size(); i < size; i++ )
			entryReferences.add( new SoftReference<EntryType>( null ) );
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @return true, since the element always changes.
	 */
	public boolean add ( EntryType e ) {
		if ( isSerialized() ) {
			// The record ID is captured at add time. The entry must already have one, or get()
			// cannot reload it after the soft reference is cleared.
			entryRecordIDs.add( e.getRecordID() );
			entryReferences.add( new SoftReference<EntryType>( e ) );
		}
		else
			entries.add( e );

		return true;
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown; remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @return true, since the element always changes.
	 */
	public boolean addAll( Collection<? extends EntryType> c ) {
		if ( isSerialized() ) {
			for ( EntryType e : c  ) {
				entryRecordIDs.add( e.getRecordID() );
				entryReferences.add( new SoftReference<EntryType>( e ) );
			}
			return true;
		}
		else {
			entries.addAll( c );
			return true;
		}
	}


	public void clear() {
		if ( isSerialized() ) {
			// The new lists keep the larger of initialCapacity and the old size, so refilling to a
			// similar size does not regrow them.
			int capacity = Math.max( initialCapacity, entryRecordIDs.size() );
			entryRecordIDs = new ArrayList<Long>( capacity );
			entryReferences = new ArrayList<SoftReference<EntryType>>( capacity );
		}
		else {
			entries = new ArrayList<EntryType>( Math.max( initialCapacity, entries.size() ) );
		}
	}


	/**
	 *
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 */
	public boolean contains( Object o ) {
		if ( isSerialized() ) {
			for ( EntryType e : this ) {
				// In serialized mode membership is by identity (==), not equals(), unlike the
				// ArrayList branch. Iterating here may load every entry from the tree.
				if ( o == null ? e == null : o == e )
					return true;
			}
			return false;
		}
		else
			return entries.contains( o );
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 */
	public boolean containsAll( Collection<?> c ) {
		if ( isSerialized() ) {
			for ( Object o : c ) {
				if ( !contains( o ) )
					return false;
			}
			return true;
		}
		else
			return entries.containsAll( c );
	}


	public boolean isEmpty () {
		if ( size() == 0 ) return true;
		else return false;
	}


	public Iterator<EntryType> iterator() {
		if ( isSerialized() )
			return new EntryCollectionIterator( this );
		else
			return entries.iterator();
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not 
	 * the reverse, as in the case of erroneously serializing.
	 */
	public boolean remove( Object o ) {
		if ( isSerialized() ) {
			for ( int i=0, size=entryRecordIDs.size(); i < size; i++ ) {
				try {
					EntryType e = get(i);
					// Identity match. Only the first match is removed, from both parallel lists at
					// the same index.
					if ( o == null ? e == null : o == e ) {
						entryRecordIDs.remove( i );
						entryReferences.remove( i );
						return true;
					}
				}
				catch ( IOException ex ) {
					throw new IllegalStateException( ex.getMessage() );
				}
			}
			return false;
		}
		else
			return entries.remove( o );
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @throws IllegalStateException if a element could not be retrieved from state and
	 * 			from the database. In other words, the link between the list of
	 * 			ids and references listed and the actual element was corrupted.
	 */
	public boolean removeAll( Collection<?> c ) {
		if ( isSerialized() ) {
			boolean removed = false;
			for ( Object o : c ) {
				for ( int i=0, size=entryRecordIDs.size(); i < size; i++ ) {
					try {
						EntryType e = get(i);
						if ( o == null ? e == null : o == e ) {
							entryRecordIDs.remove( i );
							entryReferences.remove( i );
							removed = true;
							// Following entries have shifted down by one
							i--;
							// Shrinking size with i keeps the loop bound equal to the current list
							// length after the shift.
							size--;
						}
					}
					catch ( IOException ex ) {
						throw new IllegalStateException( ex.getMessage() );
					}
				}
			}
			return removed;
		}
		else
			return entries.removeAll( c );
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @throws IllegalStateException if a element could not be retrieved from state and
	 * 			from the database. In other words, the link between the list of
	 * 			ids and references listed and the actual element was corrupted.
	 */
	public boolean retainAll( Collection<?> c ) {
		if ( isSerialized() ) {
			boolean hasChanged = false;
			for ( int i=0, size=entryRecordIDs.size(); i < size; i++ ) {
				try {
					EntryType e = get(i);
					boolean found = false;
					// An entry is kept only if c holds that same instance. Entries are loaded one
					// by one while checking.
					for ( Object o : c ) {
						if ( o == null ? e == null : o == e ) {
							found = true;
							break;
						}
					}
					if ( !found ) {
						entryRecordIDs.remove( i );
						entryReferences.remove( i );
						hasChanged = true;
						// Following entries have shifted down by one
						i--;
						size--;
					}
				}
				catch ( IOException ex ) {
					throw new IllegalStateException( ex.getMessage() );
				}
			}
			return hasChanged;
		}
		else
			return entries.retainAll( c );
	}


	public int size() {
		// Size comes from the record IDs, since a cleared soft reference still occupies its slot.
		if ( isSerialized() )
			return entryRecordIDs.size();
		else
			return entries.size();
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @throws IllegalStateException if a element could not be retrieved from state and
	 * 			from the database. In other words, the link between the list of
	 * 			ids and references listed and the actual element was corrupted.
	 */
	@SuppressWarnings("unchecked")
	public EntryType[] toArray() {
		if ( isSerialized() ) {
			// The cast is unchecked because of erasure. The runtime type is XNodeEntry[].
			EntryType arr[] = (EntryType[])new XNodeEntry[entryRecordIDs.size()];
			try {
				for ( int i=0, size=entryRecordIDs.size(); i < size; i++ )
					arr[i] = get(i);
				return arr;
			}
			catch ( IOException e ) {
				throw new IllegalStateException( e.getMessage() );
			}
		}
		else
			return (EntryType[]) entries.toArray( new XNodeEntry[0] );
	}


	/**
	 * This method will never throw any exception under normal circumstances.
	 * If that's not the case as it will try to retrieve an object if it is not
	 * in memory but is not in the database either. If the object cannot be
	 * retrieved, then an exception is thrown, remove() must be called or the
	 * object must be read by the tree, then written by serialization. Not
	 * the reverse, as in the case of erroneously serializing.
	 *
	 * @throws IllegalStateException if a element could not be retrieved from state and
	 * 			from the database. In other words, the link between the list of
	 * 			ids and references listed and the actual element was corrupted.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] toArray (T[] a) throws ArrayStoreException {
		// Check array compatibility
		if ( !(a.getClass().getComponentType().isAssignableFrom( XNodeEntry.class ) ) && !XNodeEntry.class.isAssignableFrom( a.getClass().getComponentType() ) )
			throw new ArrayStoreException( (String.format( "Incompatible classes %s and %s", a.getClass().getComponentType().getName(), XNodeEntry.class.getName() ) ) );

		// Check array size
		if ( size() != a.length )
			a = (T[]) java.lang.reflect.Array.newInstance( a.getClass().getComponentType(), size() );

		// Fill array
		if ( isSerialized() ) {
			try {
				for ( int i=0, size=entryRecordIDs.size(); i < size; i++ )
					a[i] = (T) get(i);
				return a;
			}
			catch ( IOException e ) {
				throw new IllegalStateException( e.getMessage() );
			}
		}
		else
			return entries.toArray( a );
	}


	@SuppressWarnings("unchecked")
	private EntryType get( int index ) throws IOException, IndexOutOfBoundsException  {
		assert isSerialized();

		// Retrieve from soft reference
		EntryType e = null;
		SoftReference<EntryType> ref = entryReferences.get( index );
		e = ref.get();

		// If failed to retrieve from in-memory storage, pull it from database
		if ( e == null ) {
			long recordID = entryRecordIDs.get( index );
			e = (EntryType) this.tree.loadObject( recordID );
			// Revalidate node
			XNode<?> node = nodeRef.get();
			if ( node == null ) {
				node = (XNode<?>) tree.loadObject( nodeRecordID );
				nodeRef = new WeakReference<XNode<?>>( node );
			}
			// Re-link before caching, so the cached entry always has its tree, node and record ID
			// set.
			e.deserialized( tree, node, recordID );
			entryReferences.set( index, new SoftReference<EntryType>( e ) );
		}

		return e;
	}


	/**
	 * Mode is decided by entries alone: it is transient, so after Java deserialization it is null
	 * and the collection is in serialized mode, using the two parallel lists instead.
	 */
	private boolean isSerialized() {
		if ( entries == null ) return true;
		else return false;
	}

}
