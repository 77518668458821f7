/*
 * Series node of a query result tree. Its only added behavior is creating QueryInstance children,
 * so instances under it get the query-specific file-path and up-to-date handling.
 */
package pl.com.norsalix.med.pacsData.Query;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Study;

public class QuerySerie extends Serie {
	private static final long serialVersionUID = 2313341010341108899L;
	public static Logger logger = Logger.getLogger(QuerySerie.class.getName());

	public QuerySerie(Study parentStudy, DatasetReader datasetReader) {
		super(parentStudy, datasetReader);
    }

    public Instance createInstance(DatasetReader datasetReader) {
    	return new QueryInstance(this, datasetReader);
    }


}
