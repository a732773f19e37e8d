package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;

@SuppressWarnings("serial")
public class XDataNodeEntry<T extends DataObject & MbrObject> implements XNodeEntry<T>, Serializable {

	/* Class MetaData */
	final private static long serialVersionUID = Long.parseLong( "$Rev: 187 $".replaceAll( "\\D+", "" ) );


	/* Instance Variables	 */
	transient private XTree<T> tree;
	private MBR mbr;
	transient private XDataNode<T> parentNode;
	transient private WeakReference<T> dataRef;
	transient private T data;
	private long dataRecordID;
	transient private long recordID;
	private boolean reInsert = false;



	public XDataNodeEntry(XTree<T> tree, T data) throws IOException {
		this.tree = tree;
		this.mbr = data.getMBR();

		if ( tree.isSerialized() ) {
			this.dataRecordID = tree.addObject( data );
			this.dataRef = new WeakReference<T>( data );

			// Register XDataNodeEntry object in database: Do this as the very last element
			this.recordID = tree.addObject( this );
		}
		else {
			this.data = data;
		}
	}


	/* Acessors and Commands */
	public MBR getMBR() {
		return mbr;
	}


	public void setMBR(MBR mbr) {
		this.mbr = mbr;
	}


	@SuppressWarnings("unchecked")
	public T getData() throws IOException {
		if ( tree.isSerialized() ) {
			T dataT = dataRef.get();
	
			if ( dataT == null ) {
				dataT = (T)tree.loadObject( this.dataRecordID );
				this.dataRef = new WeakReference<T>( dataT );
			}

			return dataT;
		}
		else
			return this.data;
	}


	public long getRecordID() {
		return recordID;
	}


	public void update() throws IOException {
		if ( tree.isSerialized() )
			tree.updateObject( recordID, this );
	}


	public void deserialized( XTree<T> tree, XNode<T> parentNode, long recordID ) throws IOException {
		// Argument checking: Parent node should be a data node
		if ( parentNode != null && !parentNode.isLeaf() ) throw new IllegalArgumentException( "The Parent node of a DataNodeEntry must be a DataNode" );

		// Initialize new instance variables
		this.tree = tree;
		this.parentNode = (XDataNode<T>) parentNode;
		this.recordID = recordID;
		this.dataRef = new WeakReference<T>( null );
	}


	public XTree<T> getTree() {
		return tree;
	}


	public XNode<T> getParentNode() {
		return parentNode;
	}


	public void setParentNode(XNode<T> parentNode) {
		// Argument checking: Parent node should be a data node
		if ( parentNode != null && !parentNode.isLeaf() ) throw new IllegalArgumentException( "The Parent node of a DataNodeEntry must be a DataNode" );

		this.parentNode = (XDataNode<T>) parentNode;
	}


	public long getID() {
		return ( tree.isSerialized() ? dataRecordID : data.hashCode() );
	}


	public void serialize() throws IOException, UnsupportedOperationException {
		// Add content into the database
		this.dataRecordID = tree.addObject( this.data );
		this.dataRef = new WeakReference<T>( this.data );

		// Discard content in-memory
		this.data = null;

		// Register XDataNodeEntry object in database: Do register as the very last element
		this.recordID = tree.addObject( this );
	}


	public void unserialize() throws IOException, UnsupportedOperationException {
		// Recover contents into memory WITHOUT deleting contents in database
		this.data = getData();
		this.dataRef = null;
	}


	public boolean isReinsert() {
		return this.reInsert;
	}


	public void setReinsert(boolean reinsert) {
		this.reInsert = reinsert;
	}


	public void delete() throws IOException {
if (data != null && data.getPrimaryKey().equals("accordion/image_0002.jpg-24")) System.out.println("HERE: WE ARE DELETING IT!!!");
		// Detach data entry from the database
		if (tree.isSerialized()) {
			tree.removeObject(this.recordID);
			tree.removeObject(this.dataRecordID);
		}

		// Reset internal state
		this.mbr = null;
		this.data = null;
		this.dataRef = null;
		this.parentNode = null;
	}


	public boolean isDeleted() {
		if ( this.data == null && this.dataRef == null ) return true;
		else return false;
	}

}
