/*
 * Example caller of the library: starts mongo-java-server, the in-memory stand-in for MongoDB,
 * on loopback, inserts the users of a JSON array file, and prints the four jobs' results for one
 * institution. Arguments: the file and the schacHomeOrganization.
 */
package briteno;

import java.nio.file.Files;
import java.nio.file.Path;

import briteno.model.ServiceDeskUserSearchResult;
import briteno.repository.ServiceDeskUserRepository;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ServiceDeskExample {

    /**
     * Loads the users of args[0] and runs search, overview, findDetail, block and findDetail
     * again for the institution args[1].
     */
    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
            MongoTemplate mongoTemplate = new MongoTemplate(client, "servicedesk");
            String users = Files.readString(Path.of(args[0]));
            mongoTemplate.getCollection("users").insertMany(Document.parse("{users: " + users + "}").getList("users", Document.class));

            ServiceDeskUserRepository repository = new ServiceDeskUserRepository(mongoTemplate);
            String organization = args[1];
            ServiceDeskUserSearchResult result = repository.search(organization, null, null, null, null, true, 0, 25);
            System.out.println(result);
            System.out.println(repository.overview(organization));
            if (!result.users().isEmpty()) {
                String id = result.users().get(0).id();
                System.out.println(repository.findDetail(id, organization));
                System.out.println(repository.block(id, organization));
                System.out.println(repository.findDetail(id, organization));
            }
        } finally {
            server.shutdownNow();
        }
    }
}
