package backend.stub;

import com.google.protobuf.Empty;
import com.sensorsdata.portal.v2.*;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the behavior service: behaviors are recorded only under a defined code.
 */
class BehaviorServiceStub extends BehaviorServiceGrpc.BehaviorServiceImplBase {

    /**
     * Per organization: defined code to the details of the behaviors added under it.
     */
    private final Map<String, Map<String, List<String>>> states = new HashMap<>();

    @Override
    public synchronized void registerBehaviorDefine(RegisterBehaviorDefineRequest request, StreamObserver<Empty> observer) {
        BackendStub.answer(observer, () -> {
            if (request.getCode().isBlank()) {
                throw Status.INVALID_ARGUMENT.withDescription("behavior code is blank").asRuntimeException();
            }
            BackendStub.organizationState(states, HashMap::new).putIfAbsent(request.getCode(), new ArrayList<>());
            return Empty.getDefaultInstance();
        });
    }

    @Override
    public synchronized void addBehavior(AddBehaviorRequest request, StreamObserver<Empty> observer) {
        BackendStub.answer(observer, () -> {
            List<String> behaviors = BackendStub.organizationState(states, HashMap::new).get(request.getCode());
            if (behaviors == null) {
                throw Status.FAILED_PRECONDITION.withDescription("behavior " + request.getCode() + " is not defined")
                        .asRuntimeException();
            }
            behaviors.add(request.getDetail());
            return Empty.getDefaultInstance();
        });
    }
}
