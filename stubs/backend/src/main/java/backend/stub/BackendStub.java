package backend.stub;

import com.sensorsdata.portal.common.util.GrpcUtils;

import io.grpc.BindableService;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.curator.test.TestingServer;

/**
 * Stand-in for the platform's back end, which is not to be had here: one gRPC server serving the
 * approval, behavior, notice and message hub services with in-memory state kept apart per
 * organization id (read from each call), and a ZooKeeper for the guidance stand-in's Curator client.
 * Settings: backend.port (50051) and zookeeper.port (2181).
 */
public final class BackendStub {

    private static final Context.Key<String> ORGANIZATION = Context.key("organization");

    private static final ServerInterceptor ORGANIZATION_INTERCEPTOR = new ServerInterceptor() {
        @Override
        public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
            String organizationId = headers.get(GrpcUtils.ORGANIZATION_ID_KEY);
            Context context = Context.current().withValue(ORGANIZATION, organizationId == null ? "" : organizationId);
            return Contexts.interceptCall(context, call, headers, next);
        }
    };

    private BackendStub() {
    }

    public static void main(String[] args) throws Exception {
        TestingServer zookeeper = new TestingServer(Integer.getInteger("zookeeper.port", 2181), true);
        Server server = start(Integer.getInteger("backend.port", 50051));
        System.out.println("Stand-in back end on port " + server.getPort() + ", ZooKeeper on " + zookeeper.getConnectString());
        server.awaitTermination();
    }

    public static Server start(int port) throws IOException {
        ServerBuilder<?> builder = ServerBuilder.forPort(port);
        for (BindableService service : List.of(new ApprovalServiceStub(), new BehaviorServiceStub(),
                new NoticeServiceStub(), new MessageHubServiceStub())) {
            builder.addService(ServerInterceptors.intercept(service, ORGANIZATION_INTERCEPTOR));
        }
        return builder.build().start();
    }

    /**
     * The state of the calling organization, made on its first call.
     */
    static <S> S organizationState(Map<String, S> states, Supplier<S> newState) {
        return states.computeIfAbsent(ORGANIZATION.get(), key -> newState.get());
    }

    /**
     * Answers with what the body returns, or with the status it throws.
     */
    static <T> void answer(StreamObserver<T> observer, Supplier<T> body) {
        T response;
        try {
            response = body.get();
        } catch (StatusRuntimeException e) {
            observer.onError(e);
            return;
        }
        observer.onNext(response);
        observer.onCompleted();
    }
}
