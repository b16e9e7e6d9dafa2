package com.solnevia.impl.plugins.pbp.pipelining;

import com.beust.jcommander.internal.Maps;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.Map;

/**
 * Report data as it is stored for an agent in the database used to monitor agents.
 */
public class PipelineAgentReport extends ooObj {
	
	private static final String DB_STATS_KEY = "DatabaseStats";
	private static final String QUERY_STATS_KEY = "QueryStats";
	private static final String PROCESS_STATS_KEY = "ProcessStats";

	private ToOneRelationship agent;
	private String _report;
	
	
	/**
	 *  Relationship between the {@code PipelineAgentReport} and its agent.
	 *  
	 *  <div style='color:red'><b>This method is used internally by the API.</b></div>
	 */
	public static OneToOne agent_Relationship() 
	{
	    // Mirror of PipelineAgentProfile.reports_Relationship; both sides must agree on the field
	    // names "agent" and "reports".
	    return new OneToOne("agent", "com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentProfile", "reports", (byte)1, (byte)1, false, false, (byte)0);
	}

	
	
	/**
	 * Creates a new report with the provided statistics.
	 * @param databaseStats Database Statistics
	 * @param queryStats Configured Query Statistics
	 * @param processStats Process Statistics
	 */
	public PipelineAgentReport(String databaseStats, String queryStats, String processStats) {
		// The three statistics are kept as one JSON string under fixed keys. Each getter parses
		// the whole string again on every call, so call them once and keep the result.
		Map map = Maps.newHashMap();
		map.put(DB_STATS_KEY, databaseStats);
		map.put(QUERY_STATS_KEY, queryStats);
		map.put(PROCESS_STATS_KEY, processStats);
		
		_report = TaskUtils.getJsonStringForPropertyMap(map);
	}
	
	/**
	 * Returns the database statistics string contained in the report.
	 */
	public String getDatabaseStatistics() {
		fetch();
		// The cast assumes the decoded value under the key is a String.
		return (String) TaskUtils.getPropertyMapFromJson(_report).get(DB_STATS_KEY);
	}
	
	/**
	 * Returns the query statistics as configured in the agent.
	 */
	public String getQueryStatistics() {
		fetch();
		return (String) TaskUtils.getPropertyMapFromJson(_report).get(QUERY_STATS_KEY);
	}
	
	/**
	 * Returns the process statistics for the Java agent process.
	 */
	public String getProcessStatistics() {
		fetch();
		return (String) TaskUtils.getPropertyMapFromJson(_report).get(PROCESS_STATS_KEY);
	}
	
	@Override
	public String toString() {
		fetch();
		// Output is the object's OID followed by the raw JSON report.
		return getOid().getString() + " " + _report;
	}
}
