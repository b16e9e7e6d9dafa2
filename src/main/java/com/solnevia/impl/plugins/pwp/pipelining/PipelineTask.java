package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.util.ObjectivityContext;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

/***
 * Base behaviour of a task for a PWP pipelined query. A task is stored in a pipeline container and refers to an activation target by id.
 * When processed, the target reference can be retrieved (see {@link #getTargetReference(Session, long)}) and the task processed in a context (see {@link #process(ObjectivityContext)}).
 */
public abstract class PipelineTask extends ooObj {
	
		private long targetId;
		
		public PipelineTask(long targetId) {
			super();
			this.targetId = targetId;
		}

		public long getTargetId() {
			// fetch() ensures the persistent field is loaded before it is read.
			this.fetch();
			return targetId;
		}

		/**
		 * Return the target's object id
		 */
		public ooId getTargetOid() {
			this.fetch();
			return ObjectivityUtilities.getOidFromLong(targetId);
		}

		/**
		 * Return the object id of the target's container
		 */
		public ooId getTargetContainerOid() {
			this.fetch();
			return ObjectivityUtilities.getContainerOidFromLong(targetId);
		}
		
		/**
		 * A missing target or an object that is not an ooObj becomes an
		 * InvalidPipelineTaskException, which the processor sends to the audit log.
		 */
		protected ooObj getTargetReference(Session session, long mode) {
			ooObj target = null;
			try { 
				target = (ooObj) ObjectivityUtilities.getObjectFromLong(session, getTargetId(), mode);
			}
			catch(ObjectNotFoundException onf) {
				reportInvalidTask(onf);
			}
			catch(ClassCastException cce) {
				reportInvalidTask(cce);
			}
			return target;
		}

		/**
		 * Always throws unless a subclass overrides it.
		 */
		protected void reportInvalidTask(Throwable cause) {
			throw new InvalidPipelineTaskException(cause);
		}

		/**
		 * Operations to perform on the target
		 * 
		 * @param objyContext
		 */
		public abstract void process(ObjectivityContext objyContext);

		public abstract String getAuditLogEntry();
}
