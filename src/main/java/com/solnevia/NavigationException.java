package com.solnevia;

/**
 * The NavigationException is thrown when an error occurs during a navigation.
 */
public class NavigationException extends GraphRuntimeException
{
    /**
     * @param hop data
     * @return the exception to report an invalid hop during navigation
     */
    public static NavigationException INVALID_HOP_DATA(String hop)
    {
        // hop is embedded in brackets as given. The message names unreachable data as one possible
        // cause.
        return new NavigationException("An invalid hop was encountered during navigation [" + hop + "]. This may be caused " +
                                       "by a read error due to the data becoming unreachable.");
    }
    
    /**
     * @param cause exception
     * @return the exception to report an exception in the path qualifier implementation
     */
    public static NavigationException EXCEPTION_PATH_QUALIFIER(Throwable cause)
    {
        // These EXCEPTION_* wrappers name which supplied component failed: path qualifier, result
        // qualifier, result handler or guide. The original exception is always chained as the
        // cause.
        return new NavigationException("An exception has occured in the Path Qualifier during navigation", cause);
    }
    
    /**
     * @param cause exception
     * @return the exception to report an exception in the result qualifier implementation
     */
    public static NavigationException EXCEPTION_RESULT_QUALIFIER(Throwable cause)
    {
        return new NavigationException("An exception has occured in the Result Qualifier during navigation", cause);
    }
    
    /**
     * @param cause exception
     * @return the exception to report an exception in the result handler implementation
     */
    public static NavigationException EXCEPTION_RESULT_HANDLER(Throwable cause)
    {
        return new NavigationException("An exception has occured in the Result Handler during navigation", cause);
    }
    
    /**
     * @param cause exception
     * @return the exception to report an exception in the guide implementation
     */
    public static NavigationException EXCEPTION_GUIDE(Throwable cause)
    {
        return new NavigationException("An exception has occured in the Guide during navigation", cause);
    }
    
    /**
     * @param cause exception
     * @return the exception to report an internal exception
     */
    public static NavigationException EXCEPTION_INTERNAL(Throwable cause)
    {
        // The text sends the user to the chained cause and mentions client cache size as one
        // possible reason.
        return new NavigationException("An internal exception has occured during navigation. This may be due to insufficient client cache, " +
                                       "see embedded cause for details", cause);
    }
    
    /**
     * @return the exception to report that a GraphView is not supported in this Navigator type
     */
    public static NavigationException EXCEPTION_VIEW_NOT_SUPPORTED()
    {
        // JavaOnlyNavigator rejects graph views, distributed navigation, path predicates and path
        // collection. Each has its own exception below.
        return new NavigationException("Use of JavaOnlyNavigator type does not currently support GraphViews ");
    }
    
    /**
     * @return the exception to report that the GraphView has been closed
     */
    public static NavigationException GRAPH_VIEW_CLOSED()
    {
        // Raised on any use of a graph view after it has been closed.
        return new NavigationException("Unable to perform any operations on this graph view after it has been closed.");
    }
    
    /**
     * @return the exception to report that the navigator has been closed
     */
    public static NavigationException NAVIGATION_CLOSED()
    {
        // Raised on any use of a navigator after it has been closed.
        return new NavigationException("Unable to perform any operations on this navigator after it has been closed.");
    }
    
    /**
     * @return the exception to report that distributed navigation is not supported in this Navigator type
     */
    public static NavigationException EXCEPTION_DISTRIBUTED_NOT_SUPPORTED()
    {
        return new NavigationException("Use of JavaOnlyNavigator type does not currently support Distributed Navigation ");
    }
    
    /**
     * @return the exception to report that only onboard Guides are supported
     */
    public static NavigationException EXCEPTION_GUIDE_NOT_SUPPORTED()
    {
        // This is the reverse case: a custom Guide works only with JavaOnlyNavigator. Other
        // navigators must use Guide.SIMPLE_DEPTH_FIRST or Guide.SIMPLE_BREADTH_FIRST.
        return new NavigationException("Use of a custom Guide is only supported for JavaOnlyNavigator type. " +
                "Please specify Guide.SIMPLE_DEPTH_FIRST or Guide.SIMPLE_BREADTH_FIRST.");
    }

    /**
     * @return the exception to report that PathPredicate and PathMatchPredicate are not supported for JavaOnlyNavigator
     */
    public static NavigationException EXCEPTION_PATH_PREDICATE_JAVA_NOT_SUPPORTED()
    {
        return new NavigationException("Use of a PathPredicate or PathMatchPredicate as a path or result qualifier is not " +
                                       "supported for JavaOnlyNavigator type.");
    }

    /**
     * @return the exception to report that PathCollector is not supported for JavaOnlyNavigator
     */
    public static NavigationException EXCEPTION_PATH_COLLECTION_JAVA_NOT_SUPPORTED()
    {
        return new NavigationException("Use of the PathCollector handler is currently not support for JavaOnlyNavigator type. " +
                                       "Please use a different built-in or custom result handler.");
    }

    /**
     * @return the exception to report that PathPredicate and PathMatchPredicate are not supported
     */
    public static NavigationException EXCEPTION_PATH_PREDICATE_RA_NOT_SUPPORTED()
    {
        // Path predicates are also refused as path qualifiers outside JavaOnlyNavigator. GraphView
        // predicates or policies are offered instead.
        return new NavigationException("Use of a PathPredicate or PathMatchPredicate as a path qualifier is not supported. " +
                                       "Use a GraphView with a predicate and/or Policies for path qualification.");
    }
    
    /**
     * @return the exception to report that null Result Qualifiers are not supported
     */
    public static NavigationException EXCEPTION_NULL_RQ_NOT_SUPPORTED()
    {
        // A null result qualifier and Qualifier.ANY are treated alike, and both are refused.
        return new NavigationException("Use of a null (or Qualifier.ANY) Result Qualifier is not supported. " +
                                       "Please create a Qualifier implementation and pass a valid instance");
    }


    /**
     * @param pattern The string pattern.
     * @param cause The exception that caused this exception.
     * @return the exception that reports an error about the string format of a pattern.
     */
    public static NavigationException MALFORMED_MATCH_PATTERN(String pattern, Throwable cause) 
    {
        // cause must be non-null, since its message is copied into the text. It is also chained.
        return new NavigationException("The match pattern [" + pattern + "] is incorrectly formed [" + cause.getMessage() + "].", cause);
    }

    /**
     * @see Exception#Exception()
     */
    public NavigationException()
    {
    }
    
    /**
     * @see Exception#Exception(String, Throwable)
     */
    public NavigationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @see Exception#Exception(String)
     */
    public NavigationException(String message)
    {
        super(message);
    }

    /**
     * @see Exception#Exception(Throwable)
     */
    public NavigationException(Throwable cause)
    {
        super(cause);
    }
}
