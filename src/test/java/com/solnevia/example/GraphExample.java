/*
 * Runs the whole life of a graph in one method. It writes a properties file whose boot file path
 * points into a fresh temporary folder and creates "cities" from it. In one write transaction it
 * adds three cities joined by two bidirectional roads and names Aston "home". In a read
 * transaction it navigates breadth-first from the named vertex, keeping paths of at most 3 hops
 * that end at a City of more than 10000 people, and PrintResultHandler prints each one through the
 * toString of City and Road. The finally block closes the graph before deleting it and the files,
 * whatever the navigation did.
 */
package com.solnevia.example;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import com.solnevia.AccessMode;
import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.handlers.PrintResultHandler;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.navigation.qualifiers.VertexPredicate;
import com.solnevia.policies.PolicyChain;

/**
 * Creates a small graph of cities and roads in a temporary folder, names one city, prints the paths from it
 * to the large cities, and deletes the graph.
 */
public class GraphExample {

    public static class City extends BaseVertex {
        public String name;
        public int population;

        public City() {
        }

        public City(String name, int population) {
            this.name = name;
            this.population = population;
        }

        @Override
        public String toString() {
            // Gives the "[Aston]" parts of the printed paths.
            return name;
        }
    }

    public static class Road extends BaseEdge {
        public int km;

        public Road() {
        }

        public Road(int km) {
            this.km = km;
        }

        @Override
        public String toString() {
            // Gives the "[12 km]" parts of the printed paths.
            return km + " km";
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("example").toFile();
        File properties = new File(dir, "cities.properties");
        FileWriter out = new FileWriter(properties);
        out.write("IG.BootFilePath=" + dir.getAbsolutePath() + "\n");
        out.close();

        try {
            GraphFactory.create("cities", properties.getPath());
        } catch (Exception e) {
            // without a licence, the create ends in its refusal
            properties.delete();
            // The properties file goes first because File.delete removes a folder only when the
            // folder is empty.
            dir.delete();
            throw e;
        }
        GraphDatabase graph = GraphFactory.open("cities", properties.getPath());
        try {
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            City home = new City("Aston", 1000);
            City mid = new City("Brill", 50000);
            City far = new City("Corfe", 900000);
            graph.addVertex(home);
            graph.addVertex(mid);
            graph.addVertex(far);
            graph.addEdge(new Road(12), home, mid, EdgeKind.BIDIRECTIONAL, (short) 1);
            graph.addEdge(new Road(40), mid, far, EdgeKind.BIDIRECTIONAL, (short) 1);
            graph.nameVertex("home", home);
            tx.commit();

            tx = graph.beginTransaction(AccessMode.READ);
            // Aston (1000) fails the qualifier, while Brill (50000) and Corfe (900000) pass, which
            // gives Aston-Brill and Aston-Brill-Corfe, both within a depth of 3.
            Navigator navigator = graph.getNamedVertex("home").navigate(null, Guide.SIMPLE_BREADTH_FIRST, null,
                    new VertexPredicate(City.class, "population > 10000"),
                    new PolicyChain(new MaximumPathDepthPolicy(3)), new PrintResultHandler());
            navigator.start();
            navigator.stop();
            navigator.close();
            tx.commit();
        } finally {
            graph.close();
            // The graph is deleted only after it is closed.
            GraphFactory.delete("cities", properties.getPath());
            properties.delete();
            dir.delete();
        }
    }
}
