// Stand-in for the browser engine (its DOM implementation): the outside code is not available, this plain version takes its place.
package ice.dom;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Hands every call on to the XML parser's DOM implementation.
 */
public class DOMImplementationImpl implements DOMImplementation
{
	private DOMImplementation impl = org.apache.xerces.dom.DOMImplementationImpl.getDOMImplementation();

	public boolean hasFeature(String feature, String version)
	{
		return impl.hasFeature(feature, version);
	}

	public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
	{
		return impl.createDocumentType(qualifiedName, publicId, systemId);
	}

	public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
	{
		return impl.createDocument(namespaceURI, qualifiedName, doctype);
	}

	public Object getFeature(String feature, String version)
	{
		return impl.getFeature(feature, version);
	}
}
