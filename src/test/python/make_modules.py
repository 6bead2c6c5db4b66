# Saves the TorchScript modules that the tests read into the folder given as the only argument:
# traced.pt, a flat graph from torch.jit.trace, and scripted.pt, from torch.jit.script, which keeps
# control flow and reads the device of its input. Both hold a Conv2d(bias=False) and parameters or
# buffers of two scalar types; the traced conv weight holds 0, 1, 2, ... so its bytes can be checked.
import sys

import torch
import torch.nn.functional as F


class Traced(torch.nn.Module):
    def __init__(self):
        super().__init__()
        self.conv = torch.nn.Conv2d(3, 4, 3, stride=2, padding=1, bias=False)
        self.conv.weight.data = torch.arange(108, dtype=torch.float32).reshape(4, 3, 3, 3)
        self.register_buffer("steps", torch.arange(4))

    def forward(self, x):
        y = F.interpolate(self.conv(x), scale_factor=2.0)
        return torch.div(y, 2, rounding_mode="floor") + self.steps.view(1, 4, 1, 1)


class Scripted(torch.nn.Module):
    def __init__(self):
        super().__init__()
        self.conv = torch.nn.Conv2d(3, 2, 1, bias=False)
        self.scale = torch.nn.Parameter(torch.ones(2, dtype=torch.float64))

    def forward(self, x, flag: bool):
        y = self.conv(x)
        if flag:
            y = y * 2
        return y, torch.zeros(2, device=x.device) * self.scale


torch.jit.trace(Traced(), torch.zeros(1, 3, 8, 8)).save(sys.argv[1] + "/traced.pt")
torch.jit.script(Scripted()).save(sys.argv[1] + "/scripted.pt")
