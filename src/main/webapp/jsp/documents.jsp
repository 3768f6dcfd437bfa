<%-- Documents and folders (tiles body of crm.documents): /Documents.do, and the result of /CreateNewFolder.do
     and /StoreNewDocument.do. Lists the folders (FOLDERS) and the stored documents (CrmDocuments), with a form
     for a new folder (foldername) and one that uploads a document (multipart: theFile, docName, pid = the
     folder's name, desc). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.ds.query.Criteria,
                 com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    DataObject folders = PersistenceCacheUtil.getNonCachePersistenceHandle().get("FOLDERS", (Criteria) null);
    DataObject documents = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmDocuments", (Criteria) null);
%>
<h2>Documents</h2>
<table border="1">
<tr><th>Document</th><th>Folder</th><th>Size</th><th>Description</th></tr>
<%  for (Iterator it = documents.getRows("CrmDocuments"); it != null && it.hasNext(); ) { Row d = (Row) it.next(); %>
<tr><td><%= esc(d.get("DOCUMENTNAME")) %></td><td><%= esc(d.get("FOLDERNAME")) %></td><td><%= esc(d.get("SIZE")) %></td><td><%= esc(d.get("DESCRIPTION")) %></td></tr>
<%  } %>
</table>
<form method="post" action="<%= ctx %>/StoreNewDocument.do" enctype="multipart/form-data">
<table>
<tr><td><label for="theFile">File</label></td><td><input type="file" name="theFile" id="theFile"></td></tr>
<tr><td><label for="docName">Name</label></td><td><input type="text" name="docName" id="docName"></td></tr>
<tr><td><label for="pid">Folder</label></td><td><select name="pid" id="pid"><option>Personal Data</option>
<%  for (Iterator it = folders.getRows("FOLDERS"); it != null && it.hasNext(); ) { Row f = (Row) it.next(); %><option><%= esc(f.get("FOLDERNAME")) %></option>
<%  } %></select></td></tr>
<tr><td><label for="desc">Description</label></td><td><input type="text" name="desc" id="desc"></td></tr>
</table>
<input type="submit" value="Upload">
</form>
<h2>New folder</h2>
<form method="post" action="<%= ctx %>/CreateNewFolder.do">
<p><label for="foldername">Folder name</label> <input type="text" name="foldername" id="foldername"> <input type="submit" value="Create"></p>
</form>
