// Stand-in for Huawei Nearby's GetOption (not served by any registry here): only the members this
// library calls; holds the policy and picker it is given.
package com.huawei.hms.nearby.message;

public class GetOption {
    private final Policy policy;
    private final MessagePicker picker;

    private GetOption(Policy policy, MessagePicker picker) {
        this.policy = policy;
        this.picker = picker;
    }

    public static class Builder {
        private Policy policy = Policy.DEFAULT;
        private MessagePicker picker;

        public Builder setPolicy(Policy policy) {
            this.policy = policy;
            return this;
        }

        public Builder setPicker(MessagePicker picker) {
            this.picker = picker;
            return this;
        }

        public GetOption build() {
            return new GetOption(policy, picker);
        }
    }
}
